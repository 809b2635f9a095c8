package calvato.kab.sekabar.models;

/**
 * A named item of the server's reference data: a role, position, instance, fraction, mail code
 * or mail type.
 */
public class Meta {
    public int id;
    public String code;
    public String name;
    public String description;
    public String system_name;
}
