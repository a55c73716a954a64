// Stand-in for the host form platform: the outcome of an operation (success ids, errors, validation messages).
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateErrorCollection;
import kd.bos.entity.validate.ValidateResult;

public class OperationResult {

	private boolean success = true;
	private String message;
	private final List<Object> successPkIds = new ArrayList<>();
	private final List<OperateErrorInfo> errors = new ArrayList<>();
	private final ValidateErrorCollection validateResult = new ValidateErrorCollection();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public List<OperateErrorInfo> getAllErrorInfo() {
		return errors;
	}

	public ValidateErrorCollection getValidateResult() {
		return validateResult;
	}

	public List<IOperateInfo> getAllErrorOrValidateInfo() {
		List<IOperateInfo> all = new ArrayList<>(errors);
		for (ValidateResult validate : validateResult.getValidateErrors()) {
			all.addAll(validate.getAllErrorInfo());
		}
		return all;
	}

	/** Adds a validation message of a bill. */
	public void addValidateError(ErrorLevel level, String text, Object pkValue) {
		ValidateResult validate = new ValidateResult();
		validate.getAllErrorInfo().add(new OperateErrorInfo(level, text, pkValue));
		validateResult.getValidateErrors().add(validate);
	}
}
