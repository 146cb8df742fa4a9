/*
 * Suggestion subclass that only passes a title and an optional data bundle to its parent.
 */
package cz.obrirel.firmy.search;

import android.os.Bundle;

import cz.telsavan.search.Suggestion;

public class SuggestItem extends Suggestion {
	
	public SuggestItem(String suggestTitle, Bundle itemData) {
		super(suggestTitle, itemData);
	}

}
