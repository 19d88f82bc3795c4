package com.renlatia.application.eegID;

public final class R {
	 public static final class array {
	        public static final int RecordIntervals=0x7f060001;
	        public static final int TagValues=0x7f060002;
	        public static final int RecordingLimits=0x7f060000;
	    }
	public static final class drawable {
		public static final int ic_launcher = 0x7f020000;
	}
	public static final class attr {
	}
	public static final class dimen {
        public static final int mainTextSizeLarger=0x7f040001;
		public static final int mainTextSize = 0x7f040000;

	}
	public static final class id {
		public static final int adLayout = 0x7f09002b;
		public static final int mainLayout = 0x7f090000;
		public static final int menu_settings = 0x7f09002c;
        public static final int textViewTitle = 0x7f090001;
        public static final int textViewStateLabel = 0x7f090002;
        public static final int textViewPoorSignalLabel = 0x7f090004;
        public static final int textViewEEGRawValueLabel = 0x7f090006;
        public static final int textViewEEGRawValueVoltsLabel = 0x7f090008;
        public static final int textViewAttentionLevelLabel = 0x7f09000a;
        public static final int textViewMeditationLevelLabel = 0x7f09000c;
        public static final int textViewBlinkStrengthLabel = 0x7f09000e;
        public static final int textViewDeltaLabel = 0x7f090010;
        public static final int textViewThetaLabel = 0x7f090012;
        public static final int textViewAlphaLowLabel = 0x7f090014;
        public static final int textViewAlphaHighLabel = 0x7f090016;
        public static final int textViewBetaLowLabel = 0x7f090018;
        public static final int textViewBetaHighLabel = 0x7f09001a;
        public static final int textViewGammaLowLabel = 0x7f09001c;
        public static final int textViewGammaMidLabel = 0x7f09001e;
		public static final int textViewState = 0x7f090003;
        public static final int textViewPoorSignal = 0x7f090005;
        public static final int textViewEEGRawValue = 0x7f090007;
        public static final int textViewEEGRawValueVolts = 0x7f090009;
        public static final int textViewAttentionLevel = 0x7f09000b;
        public static final int textViewMeditationLevel = 0x7f09000d;
        public static final int textViewBlinkStrength = 0x7f09000f;
        public static final int textViewDelta = 0x7f090011;
        public static final int textViewTheta = 0x7f090013;
        public static final int textViewAlphaLow = 0x7f090015;
        public static final int textViewAlphaHigh = 0x7f090017;
        public static final int textViewBetaLow = 0x7f090019;
        public static final int textViewBetaHigh = 0x7f09001b;
        public static final int textViewGammaLow = 0x7f09001d;
        public static final int textViewGammaMid = 0x7f09001f;
        public static final int spinnerRecordingLimit = 0x7f090021;
		public static final int textViewRecordingLimit = 0x7f090020;
        public static final int spinnerRecordInterval = 0x7f090023;
		public static final int textViewRecordInterval = 0x7f090022;
        public static final int buttonGPS = 0x7f090025;
        public static final int textViewGPS = 0x7f090024;
        public static final int spinnerTag = 0x7f090027;
        public static final int textViewTagEvent = 0x7f090026;
		public static final int buttonRecord = 0x7f090028;
        public static final int buttonSend = 0x7f090029;
        public static final int buttonExit = 0x7f09002a;
}
	public static final class layout {
		public static final int activity_main = 0x7f030000;
	}

	public static final class menu {
		public static final int activity_main = 0x7f080000;
	}
	public static final class string {
		public static final int app_name = 0x7f050000;
		public static final int hello_world = 0x7f050001;
		public static final int menu_settings = 0x7f050002;
		public static final int RecordingLimitPrompt = 0x7f050003;
		public static final int RecordIntervalPrompt = 0x7f050004;
        public static final int SpinnerTagPrompt = 0x7f050005;
        public static final int buttonGPSPrompt = 0x7f050006;
    }
	public static final class style {

	
		
		public static final int AppBaseTheme = 0x7f070000;
		public static final int AppTheme = 0x7f070001;
	}

	
}
