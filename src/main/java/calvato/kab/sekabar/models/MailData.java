package calvato.kab.sekabar.models;

import java.util.List;

/**
 * What the server offers for a new mail of one type.
 */
public class MailData {
    public int ordinal_number;
    public List<Meta> users;
    public List<Meta> instances;
    public String[] sender_instances;
    public List<Meta> codes;
    public List<Meta> types;
}
