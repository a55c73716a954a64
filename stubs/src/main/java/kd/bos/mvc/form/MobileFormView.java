// Stand-in for the host form platform: the view of a mobile form.
package kd.bos.mvc.form;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

public abstract class MobileFormView implements IFormView {

	public abstract IClientViewProxy getClientProxy();
}
