// Stand-in for the application server's setup-wizard description (ISetupWizardDescriptorService): answers the steps of
// the server's own setup wizard (a static description) as JSON, "steps" holding displayName, stepNumber and pageId.
package standin.host;

import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.service.TeamRawService;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SetupWizardDescriptorService extends TeamRawService {

	/** Page id and name of each step, in order. */
	private static final String[][] STEPS = { { "configure.publicuri.page", "Configure Public URI" }, //$NON-NLS-1$ //$NON-NLS-2$
		{ "configure.database.page", "Configure Database" }, { "configure.userregistry.page", "Set Up User Registry" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		{ "configure.applications.page", "Register Applications" } }; //$NON-NLS-1$ //$NON-NLS-2$

	@Override
	@SuppressWarnings("unchecked")
	public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		JSONArray steps = new JSONArray();
		for (int i = 0; i < STEPS.length; i++) {
			JSONObject step = new JSONObject();
			step.put("displayName", STEPS[i][1]); //$NON-NLS-1$
			step.put("stepNumber", Integer.valueOf(10 * (i + 1))); //$NON-NLS-1$
			step.put("pageId", STEPS[i][0]); //$NON-NLS-1$
			steps.add(step);
		}
		JSONObject description = new JSONObject();
		description.put("steps", steps); //$NON-NLS-1$
		response.setContentType("application/json;charset=UTF-8"); //$NON-NLS-1$
		response.getWriter().write(description.toString());
	}
}
