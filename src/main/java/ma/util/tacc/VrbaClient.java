package ma.util.tacc;

import java.net.URLEncoder;

import ma.util.tools.SignatureTool;

/**
 * Client for building signed VRBA URLs.
 * 
 */
public class VrbaClient {

    /**
     * userName and projectName are URL-encoded in the query, but the signature is computed over
     * the raw values.
     */
    public static String renderVrbaUrl(String userName, String projectName, boolean isAdmin) {
        try {
            StringBuffer url = new StringBuffer();
            url.append("http://vrba-portal.example/index.jsp?username=");
            url.append(URLEncoder.encode(userName, "UTF-8"));
            url.append("&project=");
            url.append(URLEncoder.encode(projectName, "UTF-8"));
            url.append("&admin="+isAdmin);
            url.append("&signature=");
            url.append(renderVrbaSignature(userName, projectName, isAdmin));
            return url.toString();
        } catch (Exception e) {
            // Any failure, including a null name, is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
	 * Renders VRBA signature for a given user name, project name and isAdmin
	 * flag. The signature cannot be turned around, but for validation of input
	 * parameters.
	 */
	public static String renderVrbaSignature(String userName, String projectName, boolean isAdmin) {
		// The key is derived from the project name, so a signature matches only for that project.
		// The signed text is e.g. "user1|proj|true".
		SignatureTool s = new SignatureTool(getProjectSeed(projectName));
		return s.sign(userName + "|" + projectName + "|" + isAdmin);
	}

	/**
	 * Renders a project seed for a given project name.
	 * 
	 */
	private static String getProjectSeed(String projectName) {
		return "<SEED_PREFIX> " + projectName + "<SEED_SUFFIX>";
	}
}
