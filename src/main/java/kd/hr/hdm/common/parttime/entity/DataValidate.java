package kd.hr.hdm.common.parttime.entity;

/**
 * One piece of data under validation with the context its checks write into, and the index of
 * the data entity it came from.
 */
public class DataValidate<T> {

    private final T data;

    private final ValidateContext validatorContext;

    private final int dataEntityIndex;

    public DataValidate(T data, ValidateContext validatorContext) {
        this(data, validatorContext, 0);
    }

    public DataValidate(T data, ValidateContext validatorContext, int dataEntityIndex) {
        this.data = data;
        this.validatorContext = validatorContext;
        this.dataEntityIndex = dataEntityIndex;
    }

    public T getData() {
        return data;
    }

    public ValidateContext getValidatorContext() {
        return validatorContext;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }
}
