package org.ralratia.aoqml.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Der SnippetManager verwaltet die eigens angelegten Snippets.
 * The {@code SnippetManager} is responsible for managing snippets.
 */
public class SnippetManager {
	
	/**
	 * a {@code TreeMap} is used to store the snippets.
	 */
	private static TreeMap<String, String[]> snippetMap = new TreeMap<String, String[]>();
	/**
	 * a {@code ArrayList} to store the snippetNames in the order of them appearing.
	 */
	private ArrayList<String> listOfSnippetNames;
	/**
	 * The name of the file from which the snippets will be read.
	 */
	private final String fileName = "snippets.aoqmlEditor";

	/**
	 * The path of the snippet files directory.
	 */
	private String filePath;

	/**
	 * The full file name in the form of directory + snippet filename.
	 */
	private String pathAndName;
	
	
	/**
	 * Initialisiere neue Maps und lese Snippets aus der Datei
	 * falls es bereits welche gibt.
	 */
	public SnippetManager()
	{
		// The map is static, so each new instance discards snippets loaded by earlier ones.
		// getSnippetMap then shows only this instance's file.
		snippetMap = new TreeMap<String, String[]>();
		listOfSnippetNames = new ArrayList<String>();
		filePath = new UISettingsManager().snippetFilePath();
		pathAndName = filePath + File.separator + fileName;
		readSnippets();
	}
	
	
	/**
	 * Falls eine Änderung im Config-Ordner vorliegt,
	 * so wird der Verzeichnispfad angepasst. Falls die Datei dort nicht existiert,
	 * wird sie erstellt; anschließend werden alle Snippets hineingeschrieben.
	 * Re-reads the snippet directory from the settings and writes the snippets there.
	 */
	public void updateDirectory() {
		// The in-memory snippets are written to the new location. A file already there is
		// overwritten, not read.
		filePath = new UISettingsManager().snippetFilePath();
		pathAndName = filePath + File.separator + fileName;
		File f = new File(pathAndName);
		try 
		{
			if(!f.exists())
				f.createNewFile();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		writeSnippets();
	}
	
	/**
	 * Lese alle Snippets aus der Datei.
	 * Reads all snippets from the snippet file.
	 */
	private void readSnippets()
	{
		try
		{
			File f = new File(pathAndName);
			// Creates an empty file on first use. An empty file yields no snippets.
			if (!f.exists()) 
				f.createNewFile(); 
			
			String line;
			
			// File format: a name line ending in ";;", then code lines up to and including the
			// first one containing ";;". For example, "greet;;", "a", "b;;" gives greet -> ["a",
			// "b"]. Every ";;" is stripped, so a code line containing ";;" ends the snippet there.
			try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(pathAndName), StandardCharsets.UTF_8));) 
			{
				while((line = in.readLine()) != null) 
				{
					String snippetName = line.replace(";;", "");
					//Every snippet in an own ArrayList
					ArrayList<String> snippetCode = new ArrayList<String>();
					while((line = in.readLine()) != null) 
					{
						//Delete the Strings ";;" at the end of the last snippet Line
						snippetCode.add(line.replace(";;", ""));
						if(line.contains(";;"))
							break;
					}
					//Write the snippets in a TreeMap
					snippetMap.put(snippetName, snippetCode.toArray(new String[0]));
					// If a name appears twice in the file, the map keeps the last code but the
					// list holds the name twice.
					listOfSnippetNames.add(snippetName);
				}
			}	
		}
		catch(IOException ioe) 
		{
			ioe.printStackTrace();
		}
	}
	
	/**
	 * Schreibe alle Snippets in die Datei.
	 * Writes all snippets to the snippet file.
	 */
	private void writeSnippets() {
		try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pathAndName), StandardCharsets.UTF_8));)
		{	
			// Written in sorted key order, not list order. After a reload the name list therefore
			// comes back sorted.
			for (Map.Entry<String, String[]> entry : snippetMap.entrySet()) {	
				String[] codeLines = entry.getValue();
				//Write snippetName + ";;" at the start of a snippet in one line
				out.write(entry.getKey());
				out.write(";;");
				out.newLine();
				for(int i = 0; i < codeLines.length; i++) {
					out.write(codeLines[i]);
					//Write ";;" at the end of a snippet code
					if(i == codeLines.length - 1)
						out.write(";;");
					out.newLine();
				}
			}		
		}
		catch(IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ein Snippet hinzufügen.
	 * @param name String - Name des Snippets
	 * @param code String - Code des Snippets
	 * Adds a snippet to the snippetMap, snippetsNames ArrayList and writes them to the file.
	 * @param snippetName The name of the snippet.
	 * @param snippetCode The code of the snippet.
	 */
	public void addSnippet(String name, String code)
	{
		// Accepts LF or CRLF line ends. String.split drops trailing empty strings, so blank lines
		// at the end of the code are lost.
		String[] codeLines = code.split("\\r?\\n");
		// add the codeLines to the SnippetMap with name as a Key
		snippetMap.put(name, codeLines);
		// a changed snippet keeps its one place in the list
		if (!listOfSnippetNames.contains(name))
			listOfSnippetNames.add(name);
		writeSnippets();
	}
	
	/**
	 * Ein Snippet löschen.
	 * @param name String - Name des Snippets
	 * Deletes a snippet in the snippetMap, snippetsNames ArrayList and in the file.
	 * @param snippetName The name of the snippet.
	 */
	public void deleteSnippet(String name)
	{	
		snippetMap.remove(name);
		listOfSnippetNames.remove(name);
		writeSnippets();	
	}
	
	/**
	 * Snippet-Map zurückgeben.
	 * @return TreeMap - Snippet-Map
	 */
	public static TreeMap<String, String[]> getSnippetMap()
	{
		// Returns the shared static map itself. Changes made by a caller affect every instance.
		return snippetMap;
	}
	
	/**
	 * Liste von Snippet Namen zurückgeben.
	 * @return String[] - Liste von Snippet-Namen
	 */
	public String[] getListOfSnippetNames()
	{
		// Returns a new array in the order names were first read or added.
		return listOfSnippetNames.toArray(new String[0]);
	}
	
	/**
	 * Snippet-Code anhand des Namens zurückgeben.
	 * @param name String - Name des Snippets
	 * @return String - Code des Snippets
	 */
	public String getSnippetCode(String name)
	{
		// The name must be a stored snippet. Lines are rejoined with "\n" only, so CRLF input
		// comes back as LF.
		StringBuilder sb = new StringBuilder();
		String[] codeLines = snippetMap.get(name);
		sb.append(codeLines[0]);
		for (int i = 1; i < codeLines.length; i++) 
		{
			sb.append("\n").append(codeLines[i]);
		}
		return sb.toString();
	}
}
