package nz.co.selvifen.reskin;

import nz.co.selvifen.OurStoryActivity;

/**
 * The settings' about page (pages.about), shown as OurStoryActivity shows the story.
 */
public class CustomAboutUs extends OurStoryActivity {

	@Override
	protected String getPage() {
		return "about";
	}
}
