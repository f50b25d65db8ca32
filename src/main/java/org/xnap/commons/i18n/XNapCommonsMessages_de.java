/*
 * Provides German translations as a ResourceBundle whose messages sit in one static array of
 * key/value slot pairs, filled once in a static initializer. handleGetObject delegates to lookup,
 * which finds a key by probing that array, and reduces plural entries to their first form. getKeys
 * walks the same array in slot order. For plural entries lookup returns the whole String[], and
 * pluralEval maps a count to an index into it, while get_msgid_plural_table lists the plural
 * source strings.
 */
package org.xnap.commons.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class XNapCommonsMessages_de extends ResourceBundle {

	/**
	 * Even indexes hold message keys and the following odd index holds the translation, either a
	 * String or, for plural messages, a String[]; a null key slot marks an empty pair.
	 */
	private static final Object[] table; 
	static {
		// The 482 slots form 241 pairs, and 241 is the modulus used in lookup. Each entry sits at
		// the index its key hashes or probes to, so unassigned slots stay null and let a search
		// for an absent key stop.
		Object[] o = new Object[482];
		o[0] = "";
		o[1] = "Project-Id-Version: de\nReport-Msgid-Bugs-To: \nPOT-Creation-Date: 2005-12-08 01:38+0100\nPO-Revision-Date: 2006-07-03 09:34+0000\nLast-Translator: translator <translator@mail.example>\nLanguage-Team: German <i18n-team@lists.example>\nMIME-Version: 1.0\nContent-Type: text/plain; charset=UTF-8\nContent-Transfer-Encoding: 8bit\nX-Generator: KBabel 1.10.2\nPlural-Forms: nplurals=2; plural=(n != 1);\nX-Rosetta-Export-Date: 2007-02-11 02:58+0000\n";
		o[2] = "Application Default";
		o[3] = "Globale Voreinstellung";
		o[8] = "Malformed range.";
		o[9] = "Ungültiger Bereich.";
		o[12] = "Yellow";
		o[13] = "Gelb";
		o[20] = "Do you really want to move the selected files to \"{0}\"?";
		o[21] = "Sollen die markierten Dateien tatsächlich nach \"{0}\" verschoben werden?";
		o[22] = "Shortcuts";
		o[23] = "Tastenkürzel";
		o[24] = "Orange";
		o[25] = "Orange";
		o[26] = "Folders";
		o[27] = "Ordner";
		o[28] = "Copies selected text to clipboard";
		o[29] = "Kopiert den markierten Text  in die Zwischenablage";
		o[30] = "Choose Folder";
		o[31] = "Verzeichnis Auswählen";
		o[32] = "Dropdown List";
		o[33] = "Aufklappmenü";
		o[36] = "Automatic";
		o[37] = "Automatisch";
		o[38] = "Error copying files";
		o[39] = "Fehler beim Kopieren von Dateien";
		o[40] = "Do not show this dialog again";
		o[41] = "Diesen Dialog nicht noch einmal anzeigen";
		o[42] = "None";
		o[43] = "Keiner";
		o[56] = "Edit";
		o[57] = "Bearbeiten";
		o[60] = "Shortcut for Selected Action";
		o[61] = "Tastenkürzel für die Ausgewählte Aktion";
		o[68] = "Reset Columns";
		o[69] = "Spalten Zurücksetzen";
		o[72] = "White";
		o[73] = "Weiß";
		o[74] = "Copying<br>{0}<br>to<br>{1}...";
		o[75] = "Kopiere<br>{0}<br>nach<br>{1}";
		o[76] = "Clear History";
		o[77] = "Verlauf Löschen";
		o[78] = "Gray";
		o[79] = "Grau";
		o[80] = "LightGray";
		o[81] = "Hellgrau";
		o[84] = "Send Report";
		o[85] = "Report Senden";
		o[96] = "Default";
		o[97] = "Voreinstellung";
		o[98] = "No port given.";
		o[99] = "Es wurde kein Port angegeben";
		o[100] = "Apply";
		o[101] = "Anwenden";
		o[102] = "Sends the details to a remote site for analysis";
		o[103] = "Sendet die Details zur weiteren Analyse an einen Server";
		o[106] = "Select All";
		o[107] = "Alles Auswählen";
		o[108] = "Confirmation";
		o[109] = "Bestätigung";
		o[112] = "Copying Files";
		o[113] = "Dateien Kopieren";
		o[122] = "Manual";
		o[123] = "Manuelle Ergänzung";
		o[126] = "Error ({0})";
		o[127] = "Fehler ({0})";
		o[132] = "Quit";
		o[133] = "Beenden";
		o[136] = "File {0} not found";
		o[137] = "Datei {0} konnte nicht gefunden werden";
		o[146] = "Text Completion";
		o[147] = "Text-Ergänzung";
		o[152] = "Help";
		o[153] = "Hilfe";
		o[154] = "Moves selected text to clipboard";
		o[155] = "Verschiebt den markierten Text in die Zwischenablage";
		o[162] = "Move Files";
		o[163] = "Dateien Verschieben";
		o[164] = "Do you really want to delete the selected files?";
		o[165] = "Sollen die markierten Dateien wirklich gelöscht werden?";
		o[166] = "%,d bytes";
		o[167] = "%,d Bytes";
		o[174] = "What's This?";
		o[175] = "Was Ist Das?";
		o[178] = "Unknown host {0}";
		o[179] = "Unbekannt Host {0}";
		o[182] = "Reset to default";
		o[183] = "Zurücksetzen";
		o[184] = "Four: {0}";
		o[185] = "Vier: {0}";
		o[186] = "Emacs Cycle Backward";
		o[187] = "Emacs Rückwärts";
		o[188] = "stalled";
		o[189] = "steht";
		o[190] = "Copy Files";
		o[191] = "Dateien Kopieren";
		o[200] = "Pink";
		o[201] = "Rosa";
		o[204] = "Connection refused";
		o[205] = "Verbindungsaufbau abgelehnt";
		o[206] = "Finish";
		o[207] = "Beenden";
		o[208] = "Shortcut";
		o[209] = "Tastenkürzel";
		o[210] = "Do you really want to copy the selected file to \"{0}\"?";
		// This is a plural value whose forms are ordered so that the index returned by pluralEval
		// picks the right one: index 0 for a count of 1 and index 1 otherwise.
		o[211] = new String[] { "Soll die markierte Datei tatsächlich nach \"{0}\" kopiert werden?","Sollen die markierten Dateien tatsächlich nach \"{0}\" kopiert werden?",  };
		o[216] = "Show Details";
		o[217] = "Details Anzeigen";
		o[218] = "Previous";
		o[219] = "Zurück";
		o[224] = "Continue";
		o[225] = "Fortsetzen";
		o[226] = "Choose a file";
		o[227] = "Wähle eine Datei aus";
		o[228] = "OK";
		o[229] = "OK";
		o[230] = "Maintain Sort Order";
		o[231] = "Sortier-Reihenfolge Beibehalten";
		o[240] = "Assigns no keystroke";
		o[241] = "Weißt kein Tastenkürzel zu";
		o[246] = "Automatic Dropdown";
		o[247] = "Automatisches Aufklappmenü";
		o[250] = "Clear";
		o[251] = "Löschen";
		o[252] = "/s";
		o[253] = "/s";
		o[254] = "Emacs Cycle Forward";
		o[255] = "Emacs Vorwärts";
		o[256] = "Category";
		o[257] = "Kategorie";
		o[258] = "Selected: {0}";
		o[259] = "Ausgewählt: {0}";
		o[262] = "Do you really want to quit?";
		o[263] = "Möchten Sie wirklich beenden?";
		o[264] = "Quits the application";
		o[265] = "Beendet die Anwendung";
		o[268] = "Jump to home folder";
		o[269] = "Gehe zum persönlichen Ordner";
		o[270] = "Next";
		o[271] = "Vorwärts";
		o[274] = "Malformed number.";
		o[275] = "Ungültige Zahl.";
		o[276] = "Cyan";
		o[277] = "Cyan";
		o[280] = "Port out of range {0}.";
		o[281] = "Der Port ist nicht innerhalb des zulässigen Bereichs {0}.";
		o[292] = "Pastes clipboard contents";
		o[293] = "Fügt den Inhalt der Zwischenablage ein";
		o[294] = "Action";
		o[295] = "Aktion";
		o[298] = "Paste";
		o[299] = "Einfügen";
		o[300] = "Red";
		o[301] = "Rot";
		o[302] = "Emacs Completion";
		o[303] = "Emacs-Ergänzung";
		o[304] = "Unknown";
		o[305] = "Unbekannt";
		o[306] = "Could not move {0} to {1}: {2}.";
		o[307] = "{0} nicht nach {1} verschoben werden: {2}.";
		o[308] = "Enters what's this mode";
		o[309] = "Zeigt \"Was ist das?\" Hilfe";
		o[316] = "Close";
		o[317] = "Schließen";
		o[320] = "Always quit without prompting me";
		o[321] = "Immer ohne Nachfrage beenden";
		o[322] = "Trigger Manual Completion";
		o[323] = "Manuelle Ergänzung Aurufen";
		o[324] = "Copy";
		o[325] = "Kopieren";
		o[326] = "General";
		o[327] = "Allgemein";
		o[330] = "Defaults";
		o[331] = "Voreinstellungen";
		o[336] = "Cut";
		o[337] = "Ausschneiden";
		o[340] = "XNap Error";
		o[341] = "XNap Fehler";
		o[346] = "DarkGray";
		o[347] = "Dunkelgrau";
		o[348] = "Could not send error report: {0}.";
		o[349] = "Der Fehler-Bericht konnte nicht gesendet werden: {0}.";
		o[350] = "Opens color selection dialog";
		o[351] = "Öffnet einen Dialog zur Farbauswahl";
		o[352] = "Value out of range.";
		o[353] = "Der Wert ist ausserhalb des zulässigen Bereichs.";
		o[356] = "Value must not be null";
		o[357] = "Der Wert darf nicht Null sein";
		o[358] = "Choose File";
		o[359] = "Datei auswählen";
		o[362] = "If enabled, the sort order will be maintained as newitems are added to the table";
		o[363] = "Behält die Sortier-Reihenfolge bei, wenn neue Zeilen in die Tabelle eingefügt werden";
		o[366] = "Black";
		o[367] = "Schwarz";
		o[372] = "Erases text";
		o[373] = "Löscht den Text";
		o[376] = "Do not show this exception again";
		o[377] = "Diesen Fehler nicht noch einmal anzeigen";
		o[384] = "Completion";
		o[385] = "Ergänzung";
		o[388] = "Could not copy {0} to {1}: {2}.";
		o[389] = "{0} konnte nicht nach {1} kopiert werden: {2}.";
		o[392] = "Choose a Folder";
		o[393] = "Wähle einen Ordner aus";
		o[394] = "Socket timeout";
		o[395] = "Socket Wartezeit abgelaufen";
		o[396] = "An unknown problem has occured!";
		o[397] = "Ein unerwarteter Fehler ist aufgetreten!";
		o[406] = "Custom";
		o[407] = "Benutzerdefiniert";
		o[408] = "Deletes all text";
		o[409] = "Löscht den gesamten Text";
		o[410] = "Home";
		o[411] = "Persönlicher Ordner";
		o[412] = "Do not ask again";
		o[413] = "Nicht noch einmal nachfragen";
		o[416] = "Details - {0} Problems";
		o[417] = "Einzelheiten - {0} Probleme";
		o[428] = "Green";
		o[429] = "Grün";
		o[430] = "Short Automatic";
		o[431] = "Automatisch kurz";
		o[438] = "Invalid character";
		o[439] = "Unzulässiges Zeichen";
		o[442] = "Error";
		o[443] = "Fehler";
		o[444] = "No Completion";
		o[445] = "Keine Ergänzung";
		o[448] = "Delete Files";
		o[449] = "Dateien löschen";
		o[456] = "Cancel";
		o[457] = "Abbrechen";
		o[458] = "Value is too short";
		o[459] = "Der Wert ist zu kurz";
		o[460] = "Selects all text";
		o[461] = "Wählt den gesamten Text aus";
		o[464] = "Sending Error Report";
		o[465] = "Versende Fehler-Bericht";
		o[466] = "Magenta";
		o[467] = "Magenta";
		o[468] = "Choose color";
		o[469] = "Farbe auswählen";
		o[470] = "Blue";
		o[471] = "Blau";
		o[480] = "Thank you.";
		o[481] = "Danke.";
		table = o;
	}


	/**
	 * Returns a new array on each call holding the plural source text of each plural entry; with
	 * one plural entry here it has one element.
	 */
	public static final java.lang.String[] get_msgid_plural_table() { return new java.lang.String[] {
"Do you really want to copy the selected files to \"{0}\"?",
}; }

	/**
	 * Returns the raw stored value for msgid: a String, a String[] for plural entries, or null
	 * when the key is absent. msgid must not be null because its hashCode is taken.
	 */
	public Object lookup(String msgid) {
		// open addressing with double hashing over key/value pairs
		int hash_val = msgid.hashCode() & 0x7fffffff;
		// The primary slot is the pair number hash mod 241, doubled to a key index; e.g. hash_val
		// 1000 gives 1000 % 241 = 36 and idx 72.
		int idx = (hash_val % 241) << 1;
		{
			Object found = table[idx];
			// An empty home slot means the key is not in the table.
			if (found == null)
				return null;
			if (msgid.equals(found))
				return table[idx + 1];
		}
		// The step is a pair count from 1 to 239, doubled to stay on key indexes. For hash_val
		// 1000 it is (1000 % 239 + 1) * 2 = 90, so the probe visits 162, 252, 342, 432, then 522 -
		// 482 = 40. Because 241 is prime, any step of 1 to 239 pairs reaches every pair before
		// repeating, so the loop ends at a match or at the first empty slot.
		int incr = ((hash_val % 239) + 1) << 1;
		for (;;) {
			idx += incr;
			// Both idx and incr are below 482, so their sum is below 964 and one subtraction
			// always brings it back into range.
			if (idx >= 482)
				idx -= 482;
			Object found = table[idx];
			// As with the home slot, reaching an empty pair ends the search with no match.
			if (found == null)
				return null;
			if (msgid.equals(found))
				return table[idx + 1];
		}
	}

	/**
	 * Plain ResourceBundle lookups receive only the first form of a plural entry, e.g. the
	 * singular text stored at o[211]. A null result makes ResourceBundle.getObject try the parent
	 * bundle and throw MissingResourceException if no bundle in the chain has the key.
	 */
	public Object handleGetObject(String msgid) throws MissingResourceException {
		Object value = lookup(msgid);
		if (value instanceof String[])
			value = ((String[])value)[0];
		return value;
	}

	/**
	 * Enumerates only this bundle's keys, not the parent's, in slot order rather than the order
	 * they were assigned.
	 */
	public Enumeration getKeys() {
		return 
new Enumeration() {
   // idx always points at the next non-null key slot, or at table.length once none is left; the
   // initializer skips leading empty pairs.
   private int idx = 0; 
   { while (idx < table.length && table[idx] == null) idx += 2; }
  
   public boolean hasMoreElements() { return idx < table.length; } 
   public Object nextElement() { 
    Object key = table[idx]; 
    // Skipping empty pairs before returning keeps hasMoreElements a simple bound check.
    do idx += 2; while (idx < table.length && table[idx] == null); 
    return key; 
    } 
   }
;
	}

	/**
	 * Exposes the inherited parent field, which ResourceBundle.getBundle sets when it links this
	 * bundle into a fallback chain.
	 */
	public ResourceBundle getParent() { return parent; }

	/**
	 * Maps a count n to a plural-form index: n = 1 gives 0, while 0, 2 or any other value gives 1.
	 */
	public static long pluralEval(long n) {
		return (n != 1) ? 1 : 0;
	}

}
