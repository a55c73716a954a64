// Stand-in for the host form platform: the validations of an operation run.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateErrorCollection {

	private final List<ValidateResult> errors = new ArrayList<>();

	public List<ValidateResult> getValidateErrors() {
		return errors;
	}
}
