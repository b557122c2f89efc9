/*
 * Carries one sale record: item id, type text, key and e-mail.
 */
package de.jalviria.subliminal.models;

public class SaleData {
    private Integer item_id;
    private String type;
    private String email;
    private String key;
    private Integer date;

    /**
     * Parameters come as key then email, the reverse of the field order, so callers must pass them
     * in that order.
     */
    public SaleData(Integer item_id, String type, String key, String email) {
        this.item_id = item_id;
        this.type = type;
        this.email = email;
        this.key = key;
    }

    public String getType() {return type;}
    public Integer getItemId() {return item_id;}
    public String getEmail() {return email;}
    public String getKey() {return key;}
    public void setType(String type) {this.type = type;}
}
