/*
 * PostFile holds file bytes along with the field name and filename.
 */
package classes;

public class PostFile {
    public byte[] filebytes;
    public String filename;
    public String name;

    /**
     * The name and filename arguments are taken in that order, which differs from the field order.
     */
    public PostFile(byte[] _filebytes, String _name, String _filename){
        filebytes = _filebytes;
        name = _name;
        filename = _filename;
    }
}
