package com.syritia;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * The program's texts in ten languages, read from the assets file translations/<code>.txt of
 * "key=value" lines. An unknown language, or a key that a language lacks, falls back to English.
 */
public class TranslationFactory {
	protected Context context;
	protected HashMap<String, String> english;
	protected HashMap<String, String> current;

	public TranslationFactory(Context context) {
		this.context = context;
		english = readLanguage("en");
		current = english;
	}

	public void setCurrentLanguage(String language) {
		current = readLanguage(language);
	}

	public String translate(String key) {
		String text = current.get(key);
		if (text == null)
			text = english.get(key);
		return (text == null) ? key : text;
	}

	protected HashMap<String, String> readLanguage(String language) {
		HashMap<String, String> texts = new HashMap<String, String>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("translations/" + language + ".txt"), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				int separator = line.indexOf('=');
				if (separator > 0)
					texts.put(line.substring(0, separator), line.substring(separator + 1));
			}
			reader.close();
		} catch (IOException e) {
			// An unknown language has no file: every key falls back to English.
		}
		return texts;
	}
}
