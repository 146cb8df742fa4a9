/*
 * Returns ten suggestions for any query, each the query with a digit appended, so "ab" yields
 * "ab0" through "ab9".
 */
package cz.telsavan.search;

import java.util.LinkedList;
import java.util.List;

public class TestSuggestionProvider extends AbstractSuggestionProvider {

	@Override
	protected List<Suggestion> onSuggestRequested(String query) {
		LinkedList<Suggestion> suggestions = new LinkedList<Suggestion>();
		for(int x=0; x<10; x++)
			suggestions.add(new Suggestion(query+x, null));
		return suggestions;
	}

}
