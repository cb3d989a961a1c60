/*
 * Declares 356 named int constants and nothing else; a private constructor on this final class
 * blocks both instances and subclasses, so the constants are read only as ViewIds.NAME. Values
 * start at 2131296256 and rise by exactly one per declaration, ending at 2131296611. Names are
 * ordered by character code, so digits come before capitals, capitals before the underscore, and
 * the underscore before lowercase letters. Each is a compile-time constant, so javac copies its
 * value into every class that reads it, and a changed number here reaches those classes only after
 * they are recompiled.
 */
package alex.coffeeroasterpro;

public final class ViewIds {
  /**
   * First and smallest value, 2131296256; every later value equals this plus its zero-based
   * position, so the nth declaration holds 2131296256 + n − 1. The all-capital names sit first
   * because uppercase letters have lower character codes than any lowercase letter.
   */
  public static final int ALT = 2131296256;
  public static final int CTRL = 2131296257;
  public static final int FUNCTION = 2131296258;
  public static final int META = 2131296259;
  public static final int SHIFT = 2131296260;
  public static final int SYM = 2131296261;
  /**
   * action0 precedes action_bar because the digit 0 (code 48) ranks below the underscore (95). The
   * underscore in turn ranks below lowercase letters, which is why action_text at 2131296279 comes
   * before actions at 2131296280.
   */
  public static final int action0 = 2131296262;
  public static final int action_bar = 2131296263;
  /**
   * action_bar_activity_content directly follows action_bar, whose whole name is its prefix; the
   * remaining action_bar_ names then follow by their next character: a, c, r, s, s, t.
   */
  public static final int action_bar_activity_content = 2131296264;
  public static final int action_bar_container = 2131296265;
  public static final int action_bar_root = 2131296266;
  public static final int action_bar_spinner = 2131296267;
  public static final int action_bar_subtitle = 2131296268;
  public static final int action_bar_title = 2131296269;
  public static final int action_container = 2131296270;
  public static final int action_context_bar = 2131296271;
  public static final int action_divider = 2131296272;
  public static final int action_image = 2131296273;
  public static final int action_menu_divider = 2131296274;
  public static final int action_menu_presenter = 2131296275;
  public static final int action_mode_bar = 2131296276;
  public static final int action_mode_bar_stub = 2131296277;
  public static final int action_mode_close_button = 2131296278;
  public static final int action_text = 2131296279;
  public static final int actions = 2131296280;
  public static final int activity_chooser_view_content = 2131296281;
  public static final int add = 2131296282;
  public static final int adjust_height = 2131296283;
  public static final int adjust_width = 2131296284;
  public static final int alertTitle = 2131296285;
  public static final int all = 2131296286;
  public static final int always = 2131296287;
  public static final int async = 2131296288;
  public static final int auto = 2131296289;
  public static final int beginning = 2131296290;
  public static final int blocking = 2131296291;
  public static final int bottom = 2131296292;
  /**
   * btnAddImage holds 2131296293, which is 37 above the first value, so it is the 38th
   * declaration. Checking any value against its position this way shows whether the one-step
   * sequence has a gap or a repeat.
   */
  public static final int btnAddImage = 2131296293;
  public static final int btnAddMPoint = 2131296294;
  public static final int btnBuySubscription = 2131296295;
  public static final int btnCoffeeLst = 2131296296;
  public static final int btnDelete = 2131296297;
  public static final int btnEdit = 2131296298;
  public static final int btnEndTimer = 2131296299;
  public static final int btnExpand = 2131296300;
  public static final int btnExpandWithText = 2131296301;
  public static final int btnInputParameters = 2131296302;
  /**
   * A name that is a prefix of another sorts first, so btnLess comes right before btnLess2 and
   * their values differ by one.
   */
  public static final int btnLess = 2131296303;
  public static final int btnLess2 = 2131296304;
  public static final int btnLoadCoffee = 2131296305;
  public static final int btnLoadRoastBatch = 2131296306;
  /**
   * btnMPLst precedes btnMore because capital P (80) ranks below lowercase o (111); comparison is
   * by character code, not by letter regardless of case.
   */
  public static final int btnMPLst = 2131296307;
  public static final int btnMore = 2131296308;
  public static final int btnMore2 = 2131296309;
  public static final int btnNewCoffee = 2131296310;
  public static final int btnPurchaseDate = 2131296311;
  public static final int btnResults = 2131296312;
  public static final int btnRoastBatchAddCoffee = 2131296313;
  public static final int btnRoastBatchLst = 2131296314;
  public static final int btnRoastDate = 2131296315;
  public static final int btnRoastLst = 2131296316;
  public static final int btnRoasterLst = 2131296317;
  public static final int btnSave = 2131296318;
  public static final int btnSaveAndExport = 2131296319;
  public static final int btnSelectCoffee = 2131296320;
  public static final int btnSelectRoastBatch = 2131296321;
  public static final int btnSettings = 2131296322;
  public static final int btnSignIn = 2131296323;
  public static final int btnSignOut = 2131296324;
  public static final int btnStart = 2131296325;
  /**
   * btnStartRoast and btnStartTimer follow btnStart as longer names sharing that prefix.
   * btnStatistics comes after them because, at the seventh character, r ranks below t.
   */
  public static final int btnStartRoast = 2131296326;
  public static final int btnStartTimer = 2131296327;
  public static final int btnStatistics = 2131296328;
  public static final int btnStopAlarm = 2131296329;
  public static final int btnTakePicture = 2131296330;
  public static final int btnViewChart = 2131296331;
  public static final int buttonPanel = 2131296332;
  public static final int cancel_action = 2131296333;
  public static final int cbxActionMendatory = 2131296334;
  public static final int cbxExtCooling = 2131296335;
  public static final int cbxInputEnabled = 2131296336;
  public static final int center = 2131296337;
  public static final int center_horizontal = 2131296338;
  public static final int center_vertical = 2131296339;
  public static final int changelog230 = 2131296340;
  public static final int checkbox = 2131296341;
  public static final int chrono = 2131296342;
  public static final int chronometer = 2131296343;
  public static final int clip_horizontal = 2131296344;
  public static final int clip_vertical = 2131296345;
  public static final int collapseActionView = 2131296346;
  public static final int container = 2131296347;
  /**
   * contentPanel comes right after content, which is its prefix, while container comes before both
   * because a ranks below e at the fifth character.
   */
  public static final int content = 2131296348;
  public static final int contentPanel = 2131296349;
  public static final int coordinator = 2131296350;
  public static final int custom = 2131296351;
  public static final int customPanel = 2131296352;
  public static final int dark = 2131296353;
  public static final int decor_content_parent = 2131296354;
  public static final int default_activity_button = 2131296355;
  public static final int design_bottom_sheet = 2131296356;
  public static final int design_menu_item_action_area = 2131296357;
  public static final int design_menu_item_action_area_stub = 2131296358;
  public static final int design_menu_item_text = 2131296359;
  public static final int design_navigation_view = 2131296360;
  public static final int disableHome = 2131296361;
  public static final int edit_query = 2131296362;
  public static final int end = 2131296363;
  public static final int end_padder = 2131296364;
  public static final int enterAlways = 2131296365;
  public static final int enterAlwaysCollapsed = 2131296366;
  public static final int etAInfo = 2131296367;
  public static final int etAInfoTaste = 2131296368;
  public static final int etATemperature = 2131296369;
  public static final int etAction = 2131296370;
  public static final int etActionAlarm = 2131296371;
  public static final int etActionName = 2131296372;
  public static final int etActionOrder = 2131296373;
  public static final int etActionTempOver = 2131296374;
  public static final int etActionTempUnder = 2131296375;
  public static final int etBatchSize = 2131296376;
  public static final int etBoughtFrom = 2131296377;
  public static final int etCoffee = 2131296378;
  public static final int etCoffeeVarietal = 2131296379;
  public static final int etCountry = 2131296380;
  public static final int etCropYear = 2131296381;
  public static final int etCustomInput = 2131296382;
  /**
   * etEinbrand at 2131296383 is 127 above the first value, so it is the 128th declaration.
   * tvEinbrand further down follows the same rule at offset 337.
   */
  public static final int etEinbrand = 2131296383;
  public static final int etFinalWeight = 2131296384;
  public static final int etInputMax = 2131296385;
  public static final int etInputMin = 2131296386;
  public static final int etInputName = 2131296387;
  public static final int etInputValues = 2131296388;
  public static final int etOptionalMPText = 2131296389;
  public static final int etRoastBatch = 2131296390;
  public static final int etRoastBatchAdditionalInfo = 2131296391;
  public static final int etRoastBatchName = 2131296392;
  /**
   * etRoastName falls between etRoastBatchName and etRoaster because, at the eighth character,
   * capital N ranks below lowercase e.
   */
  public static final int etRoastName = 2131296393;
  public static final int etRoaster = 2131296394;
  public static final int etRoasterInfo = 2131296395;
  public static final int etRoasterName = 2131296396;
  public static final int etRoasterType = 2131296397;
  public static final int etTemp = 2131296398;
  public static final int etTemp2 = 2131296399;
  public static final int etTimeM = 2131296400;
  public static final int etTimeS = 2131296401;
  public static final int exitUntilCollapsed = 2131296402;
  public static final int expand_activities_button = 2131296403;
  public static final int expanded_menu = 2131296404;
  /**
   * fill, fill_horizontal and fill_vertical all precede filled, because after the shared fill the
   * underscore (95) ranks below the letter e (101).
   */
  public static final int fill = 2131296405;
  public static final int fill_horizontal = 2131296406;
  public static final int fill_vertical = 2131296407;
  public static final int filled = 2131296408;
  public static final int fixed = 2131296409;
  public static final int forever = 2131296410;
  public static final int ghost_view = 2131296411;
  public static final int group_divider = 2131296412;
  /**
   * help1header sits between help1 and help2: help1 is its prefix, and at the fifth character the
   * digit 1 ranks below 2.
   */
  public static final int help1 = 2131296413;
  public static final int help1header = 2131296414;
  public static final int help2 = 2131296415;
  public static final int help2header = 2131296416;
  public static final int help3 = 2131296417;
  public static final int help3header = 2131296418;
  public static final int help4 = 2131296419;
  public static final int help4header = 2131296420;
  public static final int help5 = 2131296421;
  public static final int help5header = 2131296422;
  public static final int help6 = 2131296423;
  public static final int help6header = 2131296424;
  public static final int help7 = 2131296425;
  public static final int help7header = 2131296426;
  /**
   * Each constant is static and final, so assigning a new value at run time does not compile; the
   * only way to change one is to edit its declaration here.
   */
  public static final int home = 2131296427;
  public static final int homeAsUp = 2131296428;
  public static final int icon = 2131296429;
  public static final int icon_group = 2131296430;
  public static final int icon_only = 2131296431;
  public static final int ifRoom = 2131296432;
  public static final int image = 2131296433;
  public static final int info = 2131296434;
  public static final int italic = 2131296435;
  public static final int item_touch_helper_previous_elevation = 2131296436;
  public static final int ivImage = 2131296437;
  public static final int labeled = 2131296438;
  public static final int largeLabel = 2131296439;
  public static final int layoutAP = 2131296440;
  public static final int layoutMain = 2131296441;
  public static final int left = 2131296442;
  public static final int license = 2131296443;
  public static final int license_activity_scrollview = 2131296444;
  public static final int license_activity_textview = 2131296445;
  public static final int license_list = 2131296446;
  public static final int light = 2131296447;
  public static final int line1 = 2131296448;
  public static final int line3 = 2131296449;
  public static final int list = 2131296450;
  /**
   * listMode precedes list_item because capital M (77) ranks below the underscore (95), the
   * capital-before-underscore half of the ordering rule.
   */
  public static final int listMode = 2131296451;
  public static final int list_item = 2131296452;
  public static final int llInputLst = 2131296453;
  public static final int llMeasurePointsLst = 2131296454;
  public static final int mainslider = 2131296455;
  public static final int masked = 2131296456;
  public static final int media_actions = 2131296457;
  public static final int menuAddChart = 2131296458;
  public static final int menuBack = 2131296459;
  public static final int menuChangelog = 2131296460;
  public static final int menuDownload = 2131296461;
  public static final int menuExport = 2131296462;
  public static final int menuFit = 2131296463;
  public static final int menuImport = 2131296464;
  public static final int menuLibraries = 2131296465;
  public static final int menuNewItem = 2131296466;
  /**
   * menuRandomC leads menuRemoveCharts and menuRestartTimer because a ranks below e; the latter
   * two then split on m before s.
   */
  public static final int menuRandomC = 2131296467;
  public static final int menuRemoveCharts = 2131296468;
  public static final int menuRestartTimer = 2131296469;
  public static final int menuSettings = 2131296470;
  public static final int menuShowFullscreenChart = 2131296471;
  public static final int menuShowLiveChart = 2131296472;
  public static final int menuShowTempChangeRate = 2131296473;
  public static final int menuShowText = 2131296474;
  public static final int menuSortA = 2131296475;
  public static final int menuSortD = 2131296476;
  public static final int menuTutorial = 2131296477;
  public static final int menuUndo = 2131296478;
  public static final int menuViewRoast = 2131296479;
  public static final int message = 2131296480;
  public static final int middle = 2131296481;
  public static final int mini = 2131296482;
  public static final int mtrl_child_content_container = 2131296483;
  public static final int mtrl_internal_children_alpha_tag = 2131296484;
  public static final int multiply = 2131296485;
  public static final int navigation_header_container = 2131296486;
  public static final int never = 2131296487;
  /**
   * no_licenses_text precedes none because, after the shared no, the underscore ranks below the
   * letter n.
   */
  public static final int no_licenses_text = 2131296488;
  public static final int none = 2131296489;
  public static final int normal = 2131296490;
  public static final int notification_background = 2131296491;
  public static final int notification_main_column = 2131296492;
  public static final int notification_main_column_container = 2131296493;
  public static final int outline = 2131296494;
  public static final int parallax = 2131296495;
  public static final int parentPanel = 2131296496;
  public static final int parent_matrix = 2131296497;
  public static final int pin = 2131296498;
  public static final int progress_circular = 2131296499;
  public static final int progress_horizontal = 2131296500;
  public static final int radio = 2131296501;
  public static final int right = 2131296502;
  public static final int right_icon = 2131296503;
  public static final int right_side = 2131296504;
  public static final int save_image_matrix = 2131296505;
  public static final int save_non_transition_alpha = 2131296506;
  public static final int save_scale_type = 2131296507;
  public static final int sbTemperature = 2131296508;
  public static final int sbTemperature2 = 2131296509;
  public static final int screen = 2131296510;
  public static final int scroll = 2131296511;
  /**
   * scrollIndicatorDown holds 2131296512, exactly 256 above the first value, making it the 257th
   * constant. Just below, scrollView precedes scrollable because capital V ranks below lowercase
   * a.
   */
  public static final int scrollIndicatorDown = 2131296512;
  public static final int scrollIndicatorUp = 2131296513;
  public static final int scrollView = 2131296514;
  public static final int scrollable = 2131296515;
  public static final int search_badge = 2131296516;
  public static final int search_bar = 2131296517;
  public static final int search_button = 2131296518;
  public static final int search_close_btn = 2131296519;
  public static final int search_edit_frame = 2131296520;
  public static final int search_go_btn = 2131296521;
  public static final int search_mag_icon = 2131296522;
  public static final int search_plate = 2131296523;
  public static final int search_src_text = 2131296524;
  public static final int search_voice_btn = 2131296525;
  public static final int secondslider = 2131296526;
  public static final int select_dialog_listview = 2131296527;
  public static final int selected = 2131296528;
  public static final int shortcut = 2131296529;
  public static final int showCustom = 2131296530;
  public static final int showHome = 2131296531;
  public static final int showTitle = 2131296532;
  public static final int smallLabel = 2131296533;
  /**
   * snackbar_action and snackbar_text precede snap and snapMargins because, at the fourth
   * character, c ranks below p.
   */
  public static final int snackbar_action = 2131296534;
  public static final int snackbar_text = 2131296535;
  public static final int snap = 2131296536;
  public static final int snapMargins = 2131296537;
  public static final int spInputOrientation = 2131296538;
  public static final int spInputType = 2131296539;
  public static final int spProcessing = 2131296540;
  /**
   * Every value here is distinct and each is a constant expression, so any set of these constants
   * can serve together as case labels in one switch without a duplicate-label compile error.
   */
  public static final int spRoastDegree = 2131296541;
  public static final int spTaste = 2131296542;
  public static final int spacer = 2131296543;
  public static final int split_action_bar = 2131296544;
  public static final int src_atop = 2131296545;
  public static final int src_in = 2131296546;
  public static final int src_over = 2131296547;
  public static final int standard = 2131296548;
  public static final int start = 2131296549;
  public static final int status_bar_latest_event_content = 2131296550;
  public static final int stretch = 2131296551;
  public static final int submenuarrow = 2131296552;
  public static final int submit_area = 2131296553;
  public static final int tabMode = 2131296554;
  public static final int tag_transition_group = 2131296555;
  public static final int tag_unhandled_key_event_manager = 2131296556;
  public static final int tag_unhandled_key_listeners = 2131296557;
  /**
   * Adding a name in its sorted place while keeping the step of one means raising the value of
   * every constant declared after it. Each class reading those constants must then be recompiled
   * to see the new numbers.
   */
  public static final int tblRoastBatchCoffees = 2131296558;
  public static final int text = 2131296559;
  public static final int text2 = 2131296560;
  public static final int textSpacerNoButtons = 2131296561;
  public static final int textSpacerNoTitle = 2131296562;
  /**
   * textStart and textViewSpinnerItem precede text_input_password_toggle, which precedes
   * textinput_counter, because capitals rank below the underscore and the underscore ranks below
   * lowercase i.
   */
  public static final int textStart = 2131296563;
  public static final int textViewSpinnerItem = 2131296564;
  public static final int text_input_password_toggle = 2131296565;
  public static final int textinput_counter = 2131296566;
  public static final int textinput_error = 2131296567;
  public static final int textinput_helper_text = 2131296568;
  public static final int tfCurrentRoastBatch = 2131296569;
  public static final int tfDTR = 2131296570;
  public static final int tfSelectedRoast = 2131296571;
  /**
   * tfTemp2 leads tfTempChangeRate, which leads tfTemperature: after the shared tfTemp, the digit
   * 2 ranks below capital C, and C ranks below lowercase e.
   */
  public static final int tfTemp2 = 2131296572;
  public static final int tfTempChangeRate = 2131296573;
  public static final int tfTemperature = 2131296574;
  public static final int tfTemperature2 = 2131296575;
  public static final int tfTimer = 2131296576;
  public static final int time = 2131296577;
  /**
   * title and titleDividerNoCustom precede title_template, again because capital D ranks below the
   * underscore.
   */
  public static final int title = 2131296578;
  public static final int titleDividerNoCustom = 2131296579;
  public static final int title_template = 2131296580;
  public static final int top = 2131296581;
  public static final int topPanel = 2131296582;
  public static final int touch_outside = 2131296583;
  public static final int transition_current_scene = 2131296584;
  public static final int transition_layout_save = 2131296585;
  public static final int transition_position = 2131296586;
  public static final int transition_scene_layoutid_cache = 2131296587;
  public static final int transition_transform = 2131296588;
  public static final int tvAInfo = 2131296589;
  public static final int tvBuySubscription = 2131296590;
  public static final int tvCoffee = 2131296591;
  public static final int tvCustomInput = 2131296592;
  public static final int tvEinbrand = 2131296593;
  /**
   * tvID precedes tvInputMax because, at the fourth character, capital D ranks below lowercase n.
   */
  public static final int tvID = 2131296594;
  public static final int tvInputMax = 2131296595;
  public static final int tvInputMin = 2131296596;
  public static final int tvInputOrientation = 2131296597;
  public static final int tvInputValues = 2131296598;
  public static final int tvLoginInfo = 2131296599;
  public static final int tvMPoint = 2131296600;
  public static final int tvStatisticsText = 2131296601;
  public static final int uniform = 2131296602;
  public static final int unlabeled = 2131296603;
  public static final int up = 2131296604;
  public static final int useLogo = 2131296605;
  /**
   * viewChart precedes view_offset_helper for the same capital-before-underscore reason, holding
   * 2131296606 and 2131296607.
   */
  public static final int viewChart = 2131296606;
  public static final int view_offset_helper = 2131296607;
  public static final int visible = 2131296608;
  public static final int wide = 2131296609;
  public static final int withText = 2131296610;
  /**
   * Last and largest value, 2131296611, which is 355 above the first, so the class declares 356
   * constants. It stays about 16 million below Integer.MAX_VALUE (2147483647), so every value is a
   * positive int.
   */
  public static final int wrap_content = 2131296611;

  /**
   * The only constructor is private and empty, so only code inside this class could call it, and
   * none does. Together with the final modifier, this leaves the class as nothing but a holder of
   * static values.
   */
  private ViewIds() {
  }
}
