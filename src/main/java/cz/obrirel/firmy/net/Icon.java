/*
 * Serializable holder for one icon's name, url (filled from "path") and hash; fresh starts true.
 */
package cz.obrirel.firmy.net;

import java.io.Serializable;

public class Icon implements Serializable {
    public String name;
    public String url;
    public String hash;
    public boolean fresh = true;
}
