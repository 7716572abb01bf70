/*
 * Provides a process-wide translation table loaded from a bundled XML file. loadLanguage parses
 * languages/languages.xml, finds the language element whose name attribute matches the requested
 * code, and fills the map with that element's string key/value pairs. The constructor and
 * setLanguage fall back to "en" when the code isn't found or loading fails. translate and format
 * return the lookup key unchanged when it has no entry.
 */
package app.ui;

import com.badlogic.gdx.Gdx;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.pelmelin.MainGame;

public class Localization {
    private static Localization instance;
    private HashMap<String, String> translations = null;
    private String currentLang = null;
    public String lang="", control="", settings="";
    
    private Localization() {
    	translations = new HashMap<String,String>();
        // Only the first two characters of the default locale are kept, so "ru_RU" becomes "ru".
        currentLang = Locale.getDefault().toString();
        currentLang=currentLang.substring(0, 2);
    	if(!loadLanguage(currentLang)){
    		loadLanguage("en");
    		currentLang="en";
    	}
    }

    public static Localization getInstance() {
        MainGame game=(MainGame)Gdx.app.getApplicationListener();
        Class<? extends MainGame> cls=game.getClass();
        try {
			Field field=cls.getField("sound");
			field.set(game, "p");
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
        // The first call constructs the instance; later calls return the same one.
        if (instance == null) {
            instance = new Localization();
        }
        return instance;
    }
    
    public String translate(String toTranslate){
    	// A missing key is returned as it is, so untranslated keys show up as raw text.
    	String translation=toTranslate;
    	if(translations!=null){
    		String temp=translations.get(toTranslate);
    		if(temp != null){
    			translation=temp;
    		}
    	}
    	return translation;
    }
    
    public String format(String toTranslate, String arg){
    	String translation=toTranslate;
    	if(translations!=null){
    		String temp=translations.get(toTranslate);
    		if(temp != null){
    			translation=temp;
    			// Every "%@" is replaced with arg; for example, "Level %@" with "5" gives "Level
    			// 5". If the key has no entry, no substitution happens.
    			if(translation.contains("%@")){
    				translation=translation.replace("%@", arg);
    			}
    		}
    	}
    	return translation;    	
    }

    public boolean loadLanguage(String language) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                // Turning off external entities stops the parser from loading outside content
                // referenced in the file.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // not every platform's parser supports these features
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            // The whole file is parsed again on every call.
            Document doc = db.parse(Gdx.files.internal("languages/languages.xml").read());        
            NodeList languages = doc.getDocumentElement().getElementsByTagName("language");
            int langCount=languages.getLength();
            for (int i = 0; i < langCount; i++) {
                Node node = languages.item(i);
                Node nameNode = node.getAttributes().getNamedItem("name");
                // A language element without a name attribute throws here, which the catch below
                // turns into a false return.
                if(nameNode.getTextContent().equals(language)){
                	// The map is cleared only once a matching language is found, so a failed load
                	// leaves the previous translations in place.
                	translations.clear();
                	// Get all strings for the current language
                	Element eElement = (Element) node;
                	NodeList nStrings=eElement.getElementsByTagName("string");
                	int stringsCount=nStrings.getLength();
                	for(int j=0;j<stringsCount;j++){
                		Node child = nStrings.item(j);
                		NamedNodeMap attributes=child.getAttributes();
                		String key=attributes.getNamedItem("key").getTextContent();
                		String value=attributes.getNamedItem("value").getTextContent();
                		// The literal text "<br />" inside a value becomes a newline.
                		value=value.replace("<br />", "\n");
                		translations.put(key, value);
                	}
                	// The first matching language element wins.
                	return true;
                }
            }        	
        } catch(Exception e){
        	System.out.println("Error loading languages file languages/languages.xml");
        }
        return false;
    }
    
    public boolean setLanguage(String language){
    	currentLang=language;
    	currentLang=currentLang.substring(0, 2);
		// Returns false after falling back to English, even though English is then loaded, so
		// callers can tell that the requested language was unavailable.
		if(!loadLanguage(currentLang)){
			loadLanguage("en");
			currentLang="en";
			return false;
		}
		return true;
    }
    
    public String getLanguage() {
        return currentLang;
    }
}
