/*
 * List of highlight handles returned by tcHighlightOccurrence and consumed by tcRemoveHighlight.
 */
package pelnora.christo;

import java.util.ArrayList;

public class TextMatches extends ArrayList<Object> {}
