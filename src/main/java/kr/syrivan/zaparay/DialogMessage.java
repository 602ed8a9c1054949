/*
 * Pairs a dialog's title and message in two package-visible fields that the constructor sets.
 */
package kr.syrivan.zaparay;

/**
 * Title and message of a dialog, carried from DialogBox's static methods to its handler.
 */
class DialogMessage {
	String title;
	String message;

	DialogMessage(String title, String message) {
		this.title = title;
		this.message = message;
	}
}
