/*
 * Maps a numeric content-type id to its upper-case category name.
 */
package tv.getsee.mobilf.content;

public class ContentType {

	public static String getContentTypeById(int id) {
		String ct = "";
		switch (id) {
			case 0:
				ct = "FILMS";
				break;
			case 1:
				ct = "SERIES";
				break;
			case 2:
				ct = "CARTOONS";
				break;
			case 3:
				ct = "MUSIC";
				break;
			case 6:
				ct = "BOOKS";
				break;
			case 9:
				ct = "ANIME";
				break;
			case 10:
				ct = "TVSHOW";
				break;
			case 11:
				ct = "AUDIOBOOKS";
				break;
			case 12:
				ct = "MAGAZINES";
				break;
		}

		// Ids with no case, such as 4, 5 or negative values, return the empty string rather than
		// null.
		return ct;
	}


}
