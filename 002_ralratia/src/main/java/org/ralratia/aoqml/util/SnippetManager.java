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
 */
public class SnippetManager {
	
	private static TreeMap<String, String[]> snippetMap = new TreeMap<String, String[]>();
	private ArrayList<String> listOfSnippetNames;
	private final String fileName = "snippets.aoqmlEditor";
	private String filePath;
	private String pathAndName;
	
	
	/**
	 * Initialisiere neue Maps und lese Snippets aus der Datei
	 * falls es bereits welche gibt.
	 */
	public SnippetManager()
	{
		snippetMap = new TreeMap<String, String[]>();
		listOfSnippetNames = new ArrayList<String>();
		filePath = new UISettingsManager().snippetFilePath();
		pathAndName = filePath + System.getProperty("file.separator") + fileName;
		readSnippets();
	}
	
	
	/**
	 * Falls eine Änderung im Config-Ordner vorliegt,
	 * so wird der Verzeichnispfad angepasst. Falls die Datei dort nicht existiert,
	 * wird sie erstellt; anschließend werden alle Snippets hineingeschrieben.
	 */
	public void updateDirectory() {
		filePath = new UISettingsManager().snippetFilePath();
		pathAndName = filePath + System.getProperty("file.separator") + fileName;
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
	 */
	private void readSnippets()
	{
		try
		{
			File f = new File(pathAndName);
			if (!f.exists()) 
				f.createNewFile(); 
			
			String line;
			
			try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(pathAndName), StandardCharsets.UTF_8));) 
			{
				while((line = in.readLine()) != null) 
				{
					String snippetName = line.replace(";;", "");
					ArrayList<String> snippetCode = new ArrayList<String>();
					while((line = in.readLine()) != null) 
					{
						snippetCode.add(line.replace(";;", ""));
						if(line.contains(";;"))
							break;
					}
					snippetMap.put(snippetName, snippetCode.toArray(new String[0]));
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
	 */
	private void writeSnippets() {
		try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pathAndName), StandardCharsets.UTF_8));)
		{	
			for (Map.Entry<String, String[]> entry : snippetMap.entrySet()) {	
				String[] tmp = entry.getValue();
				out.write(entry.getKey());
				out.write(";;");
				out.newLine();
				for(int i = 0; i < tmp.length; i++) {
					out.write(tmp[i]);
					if(i == tmp.length - 1)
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
	 */
	public void addSnippet(String name, String code)
	{
		String[] tmp = code.split("\\r?\\n");
		snippetMap.put(name, tmp);
		listOfSnippetNames.add(name);
		writeSnippets();
	}
	
	/**
	 * Ein Snippet löschen.
	 * @param name String - Name des Snippets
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
		return snippetMap;
	}
	
	/**
	 * Liste von Snippet Namen zurückgeben.
	 * @return String[] - Liste von Snippet-Namen
	 */
	public String[] getListOfSnippetNames()
	{
		return listOfSnippetNames.toArray(new String[0]);
	}
	
	/**
	 * Snippet-Code anhand des Namens zurückgeben.
	 * @param name String - Name des Snippets
	 * @return String - Code des Snippets
	 */
	public String getSnippetCode(String name)
	{
		StringBuilder sb = new StringBuilder();
		String[] tmp = snippetMap.get(name);
		sb.append(tmp[0]);
		for (int i = 1; i < tmp.length; i++) 
		{
			sb.append("\n").append(tmp[i]);
		}
		return sb.toString();
	}
}
