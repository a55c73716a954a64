// Stand-in for the host form platform: the level of a validation message.
package kd.bos.entity.validate;

public enum ErrorLevel {
	FatalError, Error, Warning
}
