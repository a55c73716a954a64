// Stand-in for the host form platform: the kind of a confirm box.
package kd.bos.form;

public enum ConfirmTypes {
	Wait, Default, Save
}
