/*
 * Provides a small Spanish ResourceBundle whose keys and translations sit in alternating slots of
 * a ten-element array, searched by hashing the key to a single pair.
 */
package org.xnap.commons.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class XNapCommonsMessages_es extends ResourceBundle {

	private static final String[] table; 
	static {
		// The ten slots form five pairs, matching the modulus 5 below.
		String[] o = new String[10];
		o[0] = "";
		o[1] = "Project-Id-Version: xnap-commons\nReport-Msgid-Bugs-To: FULL NAME <EMAIL@ADDRESS>\nPOT-Creation-Date: 2005-12-08 01:38+0100\nPO-Revision-Date: 2005-08-24 14:49+0000\nLast-Translator: translator <translator@mail.example>\nLanguage-Team: Spanish <es@li.org>\nMIME-Version: 1.0\nContent-Type: text/plain; charset=UTF-8\nContent-Transfer-Encoding: 8bit\nX-Rosetta-Version: 0.1\nPlural-Forms: nplurals=2; plural=(n != 1);\nX-Rosetta-Export-Date: 2007-02-11 02:58+0000\n";
		o[4] = "Cancel";
		o[5] = "Cancelar";
		o[6] = "Apply";
		o[7] = "Aplicar";
		table = o;
	}


	public Object handleGetObject(String msgid) throws MissingResourceException {
		int hash_val = msgid.hashCode() & 0x7fffffff;
		// Only the home slot is checked, with no probing, so each stored key must sit exactly at
		// (hashCode & 0x7fffffff) % 5, doubled.
		int idx = (hash_val % 5) << 1;
		{
			Object found = table[idx];
			if (found != null && msgid.equals(found))
				return table[idx + 1];
		}
		// A null here lets ResourceBundle.getObject fall back to the parent bundle.
		return null;
	}

	public Enumeration getKeys() {
		return 
new Enumeration() {
   private int idx = 0; 
   { while (idx < table.length && table[idx] == null) idx += 2; }
  
   public boolean hasMoreElements() { return idx < table.length; } 
   public Object nextElement() { 
    Object key = table[idx]; 
    do idx += 2; while (idx < table.length && table[idx] == null); 
    return key; 
    } 
   }
;
	}

	public ResourceBundle getParent() { return parent; }

}
