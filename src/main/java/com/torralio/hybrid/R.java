package com.torralio.hybrid;

public final class R {
	public static final class attr {
	}
	public static final class drawable {
		public static final int background = 2130837504;
		public static final int ic_launcher = 2130837505;
		public static final int nine_patch = 2130837506;
		public static final int splashlandscape = 2130837507;
		public static final int splashportrait = 2130837508;
	}
	public static final class id {
		public static final int date = 2131230725;
		public static final int glucoseValue = 2131230724;
		public static final int img = 2131230721;
		public static final int menu_settings = 2131230727;
		public static final int relLayout = 2131230720;
		public static final int textsLayout = 2131230722;
		public static final int time = 2131230726;
		public static final int widgetText = 2131230723;
	}
	public static final class layout {
		public static final int activity_my_med_links = 2130903040;
		public static final int widget_layout = 2130903041;
	}
	public static final class menu {
		public static final int activity_my_med_links = 2131165184;
	}
	public static final class string {
		public static final int app_name = 2131034112;
		public static final int hello_world = 2131034113;
		public static final int menu_settings = 2131034114;
		public static final int title_activity_my_ditto_life = 2131034115;
	}

	public static final class style {
		public static final int AppTheme = 2131099648;
	}
	
	public static final class xml {

		public static final int mml_widget_provider=2130968577;	
		public static final int config=2130968576;	

	}
}
