// Stand-in for the Kingdee platform's levels of a validation message.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error, Warning, Information, FatalError
}
