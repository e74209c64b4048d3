package kd.hr.hdm.common.parttime.model;

/**
 * One validation message; its title is the text shown to the user.
 */
public class ValidateContentDTO {

    private final String title;

    public ValidateContentDTO(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
