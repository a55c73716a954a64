// Stand-in for the host form platform: hears a base data selection list about to open.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

	void beforeF7Select(BeforeF7SelectEvent e);
}
