// Stand-in for the host form platform: the show parameter of a mobile form.
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {
}
