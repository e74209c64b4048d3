// Stand-in for the HR platform's StaffResponse: the answer of a staffing (编制) query.
package kd.hr.hbp.common.model.org.staff;

public class StaffResponse<T> {

    private final T data;

    public StaffResponse(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
