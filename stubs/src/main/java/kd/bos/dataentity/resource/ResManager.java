// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.dataentity.resource;

/** Texts of the current locale (zh_CN): the text given, with its arguments put into {0}, {1}… */
public class ResManager {
	/**
	 * The resourceId and projectId are ignored here, while the platform uses them to look up the
	 * text's translation for the current language.
	 */
	public static String loadKDString(String text, String resourceId, String projectId, Object... args) {
		String result = text;
		for (int i = 0; args != null && i < args.length; i++) {
			result = result.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return result;
	}
}
