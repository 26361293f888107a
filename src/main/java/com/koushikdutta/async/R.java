package com.koushikdutta.async;

public final class R
{

    public static final class styleable
    {

        public static final int[] ActionBar = {
            0x7f010021, 0x7f010022, 0x7f010023, 0x7f010024, 0x7f010025, 0x7f010026, 0x7f010027, 0x7f010028,
            0x7f010029, 0x7f01002a, 0x7f01002b, 0x7f01002c, 0x7f01002d, 0x7f01002e, 0x7f01002f, 0x7f010030,
            0x7f010031, 0x7f010032, 0x7f010033
        };
        public static int ActionBar_background = 10;
        public static int ActionBar_backgroundSplit = 12;
        public static int ActionBar_backgroundStacked = 11;
        public static int ActionBar_customNavigationLayout = 13;
        public static int ActionBar_displayOptions = 3;
        public static int ActionBar_divider = 9;
        public static int ActionBar_height = 1;
        public static int ActionBar_homeLayout = 14;
        public static int ActionBar_icon = 7;
        public static int ActionBar_indeterminateProgressStyle = 16;
        public static int ActionBar_itemPadding = 18;
        public static int ActionBar_logo = 8;
        public static int ActionBar_navigationMode = 2;
        public static int ActionBar_progressBarPadding = 17;
        public static int ActionBar_progressBarStyle = 15;
        public static int ActionBar_subtitle = 4;
        public static int ActionBar_subtitleTextStyle = 6;
        public static int ActionBar_title = 0;
        public static int ActionBar_titleTextStyle = 5;
        public static final int[] ActionBarLayout = {
            0x010100b3
        };
        public static int ActionBarLayout_android_layout_gravity = 0;
        public static final int[] ActionBarWindow = {
            0x7f010000, 0x7f010001, 0x7f010002
        };
        public static int ActionBarWindow_windowActionBar = 0;
        public static int ActionBarWindow_windowActionBarOverlay = 1;
        public static int ActionBarWindow_windowSplitActionBar = 2;
        public static final int[] ActionMenuItemView = {
            0x0101013f
        };
        public static int ActionMenuItemView_android_minWidth = 0;
        public static final int[] ActionMenuView = new int[0];
        public static final int[] ActionMode = {
            0x7f010022, 0x7f010026, 0x7f010027, 0x7f01002b, 0x7f01002d
        };
        public static int ActionMode_background = 3;
        public static int ActionMode_backgroundSplit = 4;
        public static int ActionMode_height = 0;
        public static int ActionMode_subtitleTextStyle = 2;
        public static int ActionMode_titleTextStyle = 1;
        public static final int[] ActivityChooserView = {
            0x7f010066, 0x7f010067
        };
        public static int ActivityChooserView_expandActivityOverflowButtonDrawable = 1;
        public static int ActivityChooserView_initialActivityCount = 0;
        public static final int[] AutofitTextView = {
            0x7f010091, 0x7f010092, 0x7f010093
        };
        public static int AutofitTextView_minTextSize = 0;
        public static int AutofitTextView_precision = 1;
        public static int AutofitTextView_sizeToFit = 2;
        public static final int[] CompatTextView = {
            0x7f010069
        };
        public static int CompatTextView_textAllCaps = 0;
        public static final int[] GoldenRectangle = {
            0x7f010086
        };
        public static int GoldenRectangle_orientation = 0;
        public static final int[] GroupedPhotoView = {
            0x7f010087
        };
        public static int GroupedPhotoView_layout = 0;
        public static final int[] Knob = {
            0x7f010083, 0x7f010084, 0x7f010085
        };
        public static int Knob_foreground = 2;
        public static int Knob_knob_background = 1;
        public static int Knob_label = 0;
        public static final int[] LinearLayoutICS = {
            0x7f01002a, 0x7f010051, 0x7f010052
        };
        public static int LinearLayoutICS_divider = 0;
        public static int LinearLayoutICS_dividerPadding = 2;
        public static int LinearLayoutICS_showDividers = 1;
        public static final int[] MediaRouteButton = {
            0x0101013f, 0x01010140, 0x7f01006a
        };
        public static int MediaRouteButton_android_minHeight = 1;
        public static int MediaRouteButton_android_minWidth = 0;
        public static int MediaRouteButton_externalRouteEnabledDrawable = 2;
        public static final int[] MenuGroup = {
            0x0101000e, 0x010100d0, 0x01010194, 0x010101de, 0x010101df, 0x010101e0
        };
        public static int MenuGroup_android_checkableBehavior = 5;
        public static int MenuGroup_android_enabled = 0;
        public static int MenuGroup_android_id = 1;
        public static int MenuGroup_android_menuCategory = 3;
        public static int MenuGroup_android_orderInCategory = 4;
        public static int MenuGroup_android_visible = 2;
        public static final int[] MenuItem = {
            0x01010002, 0x0101000e, 0x010100d0, 0x01010106, 0x01010194, 0x010101de, 0x010101df, 0x010101e1,
            0x010101e2, 0x010101e3, 0x010101e4, 0x010101e5, 0x0101026f, 0x7f010049, 0x7f01004a, 0x7f01004b,
            0x7f01004c
        };
        public static int MenuItem_actionLayout = 14;
        public static int MenuItem_actionProviderClass = 16;
        public static int MenuItem_actionViewClass = 15;
        public static int MenuItem_android_alphabeticShortcut = 9;
        public static int MenuItem_android_checkable = 11;
        public static int MenuItem_android_checked = 3;
        public static int MenuItem_android_enabled = 1;
        public static int MenuItem_android_icon = 0;
        public static int MenuItem_android_id = 2;
        public static int MenuItem_android_menuCategory = 5;
        public static int MenuItem_android_numericShortcut = 10;
        public static int MenuItem_android_onClick = 12;
        public static int MenuItem_android_orderInCategory = 6;
        public static int MenuItem_android_title = 7;
        public static int MenuItem_android_titleCondensed = 8;
        public static int MenuItem_android_visible = 4;
        public static int MenuItem_showAsAction = 13;
        public static final int[] MenuView = {
            0x010100ae, 0x0101012c, 0x0101012d, 0x0101012e, 0x0101012f, 0x01010130, 0x01010131, 0x01010435
        };
        public static int MenuView_android_headerBackground = 4;
        public static int MenuView_android_horizontalDivider = 2;
        public static int MenuView_android_itemBackground = 5;
        public static int MenuView_android_itemIconDisabledAlpha = 6;
        public static int MenuView_android_itemTextAppearance = 1;
        public static int MenuView_android_preserveIconSpacing = 7;
        public static int MenuView_android_verticalDivider = 3;
        public static int MenuView_android_windowAnimationStyle = 0;
        public static final int[] SearchView = {
            0x0101011f, 0x01010220, 0x01010264, 0x7f010056, 0x7f010057
        };
        public static int SearchView_android_imeOptions = 2;
        public static int SearchView_android_inputType = 1;
        public static int SearchView_android_maxWidth = 0;
        public static int SearchView_iconifiedByDefault = 3;
        public static int SearchView_queryHint = 4;
        public static final int[] SlidingUpPanelLayout = {
            0x7f01008a, 0x7f01008b, 0x7f01008c, 0x7f01008d, 0x7f01008e, 0x7f01008f, 0x7f010090
        };
        public static int SlidingUpPanelLayout_dragView = 5;
        public static int SlidingUpPanelLayout_fadeColor = 3;
        public static int SlidingUpPanelLayout_flingVelocity = 4;
        public static int SlidingUpPanelLayout_overlay = 6;
        public static int SlidingUpPanelLayout_panelHeight = 0;
        public static int SlidingUpPanelLayout_paralaxOffset = 2;
        public static int SlidingUpPanelLayout_shadowHeight = 1;
        public static final int[] Spinner = {
            0x010100af, 0x01010175, 0x01010176, 0x01010262, 0x010102ac, 0x010102ad, 0x7f01004d, 0x7f01004e,
            0x7f01004f, 0x7f010050
        };
        public static int Spinner_android_dropDownHorizontalOffset = 4;
        public static int Spinner_android_dropDownSelector = 1;
        public static int Spinner_android_dropDownVerticalOffset = 5;
        public static int Spinner_android_dropDownWidth = 3;
        public static int Spinner_android_gravity = 0;
        public static int Spinner_android_popupBackground = 2;
        public static int Spinner_disableChildrenWhenDisabled = 9;
        public static int Spinner_popupPromptView = 8;
        public static int Spinner_prompt = 6;
        public static int Spinner_spinnerMode = 7;
        public static final int[] StickyListHeadersListView = {
            0x0101007f, 0x010100d5, 0x010100d6, 0x010100d7, 0x010100d8, 0x010100d9, 0x010100e0, 0x010100eb,
            0x010100fb, 0x010100fc, 0x010100fe, 0x01010101, 0x01010129, 0x0101012a, 0x0101012b, 0x01010226,
            0x010103a5, 0x7f010088, 0x7f010089
        };
        public static int StickyListHeadersListView_android_cacheColorHint = 11;
        public static int StickyListHeadersListView_android_choiceMode = 14;
        public static int StickyListHeadersListView_android_clipToPadding = 7;
        public static int StickyListHeadersListView_android_divider = 12;
        public static int StickyListHeadersListView_android_dividerHeight = 13;
        public static int StickyListHeadersListView_android_drawSelectorOnTop = 9;
        public static int StickyListHeadersListView_android_fadingEdgeLength = 6;
        public static int StickyListHeadersListView_android_fastScrollEnabled = 15;
        public static int StickyListHeadersListView_android_listSelector = 8;
        public static int StickyListHeadersListView_android_padding = 1;
        public static int StickyListHeadersListView_android_paddingBottom = 5;
        public static int StickyListHeadersListView_android_paddingLeft = 2;
        public static int StickyListHeadersListView_android_paddingRight = 4;
        public static int StickyListHeadersListView_android_paddingTop = 3;
        public static int StickyListHeadersListView_android_requiresFadingEdge = 16;
        public static int StickyListHeadersListView_android_scrollbarStyle = 0;
        public static int StickyListHeadersListView_android_scrollingCache = 10;
        public static int StickyListHeadersListView_hasStickyHeaders = 17;
        public static int StickyListHeadersListView_isDrawingListUnderStickyHeader = 18;
        public static final int[] Theme = {
            0x7f010043, 0x7f010044, 0x7f010045, 0x7f010046, 0x7f010047, 0x7f010048
        };
        public static int Theme_actionDropDownStyle = 0;
        public static int Theme_dropdownListPreferredItemHeight = 1;
        public static int Theme_listChoiceBackgroundIndicator = 5;
        public static int Theme_panelMenuListTheme = 4;
        public static int Theme_panelMenuListWidth = 3;
        public static int Theme_popupMenuStyle = 2;
        public static final int[] Theme_GalleryBase = {
            0x7f010081, 0x7f010082
        };
        public static int Theme_GalleryBase_galleryListPreferredItemHeightSmall = 0;
        public static int Theme_GalleryBase_switchStyle = 1;
        public static final int[] View = {
            0x010100da, 0x7f010034, 0x7f010035
        };
        public static int View_android_focusable = 0;
        public static int View_paddingEnd = 2;
        public static int View_paddingStart = 1;
        public static final int[] com_facebook_friend_picker_fragment = {
            0x7f010076
        };
        public static int com_facebook_friend_picker_fragment_multi_select = 0;
        public static final int[] com_facebook_login_view = {
            0x7f01007b, 0x7f01007c, 0x7f01007d, 0x7f01007e
        };
        public static int com_facebook_login_view_confirm_logout = 0;
        public static int com_facebook_login_view_fetch_user_info = 1;
        public static int com_facebook_login_view_login_text = 2;
        public static int com_facebook_login_view_logout_text = 3;
        public static final int[] com_facebook_picker_fragment = {
            0x7f01006f, 0x7f010070, 0x7f010071, 0x7f010072, 0x7f010073, 0x7f010074, 0x7f010075
        };
        public static int com_facebook_picker_fragment_done_button_background = 6;
        public static int com_facebook_picker_fragment_done_button_text = 4;
        public static int com_facebook_picker_fragment_extra_fields = 1;
        public static int com_facebook_picker_fragment_show_pictures = 0;
        public static int com_facebook_picker_fragment_show_title_bar = 2;
        public static int com_facebook_picker_fragment_title_bar_background = 5;
        public static int com_facebook_picker_fragment_title_text = 3;
        public static final int[] com_facebook_place_picker_fragment = {
            0x7f010077, 0x7f010078, 0x7f010079, 0x7f01007a
        };
        public static int com_facebook_place_picker_fragment_radius_in_meters = 0;
        public static int com_facebook_place_picker_fragment_results_limit = 1;
        public static int com_facebook_place_picker_fragment_search_text = 2;
        public static int com_facebook_place_picker_fragment_show_search_box = 3;
        public static final int[] com_facebook_profile_picture_view = {
            0x7f01007f, 0x7f010080
        };
        public static int com_facebook_profile_picture_view_is_cropped = 1;
        public static int com_facebook_profile_picture_view_preset_size = 0;

        public styleable()
        {
        }
    }

    public static final class xml
    {

        public static int authenticator = 0x7f060000;
        public static int syncadapter = 0x7f060001;

        public xml()
        {
        }
    }

    public static final class style
    {

        public static int ActionBarTitle = 0x7f0d008f;
        public static int ActionBarTwoLineItem = 0x7f0d0095;
        public static int ActionBarTwoLinePrimary = 0x7f0d0093;
        public static int ActionBarTwoLineSecondary = 0x7f0d0094;
        public static int CustomTranslucent = 0x7f0d0096;
        public static int DialogPickerTheme = 0x7f0d0091;
        public static int GroupHeader = 0x7f0d009c;
        public static int GroupHeaderText = 0x7f0d009d;
        public static int GroupHeaderText_Title = 0x7f0d009e;
        public static int Holo_ActionBar = 0x7f0d008e;
        public static int MediaButton_Play = 0x7f0d0090;
        public static int StickListHeader = 0x7f0d0097;
        public static int StickListHeaderText = 0x7f0d0098;
        public static int StickListHeaderText_Area = 0x7f0d009b;
        public static int StickListHeaderText_Place = 0x7f0d009a;
        public static int StickListHeaderText_Title = 0x7f0d0099;
        public static int TextAppearance_AppCompat_Base_CompactMenu_Dialog = 0x7f0d0063;
        public static int TextAppearance_AppCompat_Base_SearchResult = 0x7f0d006d;
        public static int TextAppearance_AppCompat_Base_SearchResult_Subtitle = 0x7f0d006f;
        public static int TextAppearance_AppCompat_Base_SearchResult_Title = 0x7f0d006e;
        public static int TextAppearance_AppCompat_Base_Widget_PopupMenu_Large = 0x7f0d0069;
        public static int TextAppearance_AppCompat_Base_Widget_PopupMenu_Small = 0x7f0d006a;
        public static int TextAppearance_AppCompat_Light_Base_SearchResult = 0x7f0d0070;
        public static int TextAppearance_AppCompat_Light_Base_SearchResult_Subtitle = 0x7f0d0072;
        public static int TextAppearance_AppCompat_Light_Base_SearchResult_Title = 0x7f0d0071;
        public static int TextAppearance_AppCompat_Light_Base_Widget_PopupMenu_Large = 0x7f0d006b;
        public static int TextAppearance_AppCompat_Light_Base_Widget_PopupMenu_Small = 0x7f0d006c;
        public static int TextAppearance_AppCompat_Light_SearchResult_Subtitle = 0x7f0d0035;
        public static int TextAppearance_AppCompat_Light_SearchResult_Title = 0x7f0d0034;
        public static int TextAppearance_AppCompat_Light_Widget_PopupMenu_Large = 0x7f0d0030;
        public static int TextAppearance_AppCompat_Light_Widget_PopupMenu_Small = 0x7f0d0031;
        public static int TextAppearance_AppCompat_SearchResult_Subtitle = 0x7f0d0033;
        public static int TextAppearance_AppCompat_SearchResult_Title = 0x7f0d0032;
        public static int TextAppearance_AppCompat_Widget_ActionBar_Menu = 0x7f0d001a;
        public static int TextAppearance_AppCompat_Widget_ActionBar_Subtitle = 0x7f0d0006;
        public static int TextAppearance_AppCompat_Widget_ActionBar_Subtitle_Inverse = 0x7f0d0008;
        public static int TextAppearance_AppCompat_Widget_ActionBar_Title = 0x7f0d0005;
        public static int TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse = 0x7f0d0007;
        public static int TextAppearance_AppCompat_Widget_ActionMode_Subtitle = 0x7f0d001e;
        public static int TextAppearance_AppCompat_Widget_ActionMode_Subtitle_Inverse = 0x7f0d0020;
        public static int TextAppearance_AppCompat_Widget_ActionMode_Title = 0x7f0d001d;
        public static int TextAppearance_AppCompat_Widget_ActionMode_Title_Inverse = 0x7f0d001f;
        public static int TextAppearance_AppCompat_Widget_Base_ActionBar_Menu = 0x7f0d0054;
        public static int TextAppearance_AppCompat_Widget_Base_ActionBar_Subtitle = 0x7f0d0056;
        public static int TextAppearance_AppCompat_Widget_Base_ActionBar_Subtitle_Inverse = 0x7f0d0058;
        public static int TextAppearance_AppCompat_Widget_Base_ActionBar_Title = 0x7f0d0055;
        public static int TextAppearance_AppCompat_Widget_Base_ActionBar_Title_Inverse = 0x7f0d0057;
        public static int TextAppearance_AppCompat_Widget_Base_ActionMode_Subtitle = 0x7f0d0051;
        public static int TextAppearance_AppCompat_Widget_Base_ActionMode_Subtitle_Inverse = 0x7f0d0053;
        public static int TextAppearance_AppCompat_Widget_Base_ActionMode_Title = 0x7f0d0050;
        public static int TextAppearance_AppCompat_Widget_Base_ActionMode_Title_Inverse = 0x7f0d0052;
        public static int TextAppearance_AppCompat_Widget_Base_DropDownItem = 0x7f0d0061;
        public static int TextAppearance_AppCompat_Widget_DropDownItem = 0x7f0d0021;
        public static int TextAppearance_AppCompat_Widget_PopupMenu_Large = 0x7f0d002e;
        public static int TextAppearance_AppCompat_Widget_PopupMenu_Small = 0x7f0d002f;
        public static int TextAppearance_Widget_AppCompat_Base_ExpandedMenu_Item = 0x7f0d0062;
        public static int TextAppearance_Widget_AppCompat_ExpandedMenu_Item = 0x7f0d0028;
        public static int Theme_AppCompat = 0x7f0d0077;
        public static int Theme_AppCompat_Base_CompactMenu = 0x7f0d0081;
        public static int Theme_AppCompat_Base_CompactMenu_Dialog = 0x7f0d0082;
        public static int Theme_AppCompat_CompactMenu = 0x7f0d007a;
        public static int Theme_AppCompat_CompactMenu_Dialog = 0x7f0d007b;
        public static int Theme_AppCompat_Light = 0x7f0d0078;
        public static int Theme_AppCompat_Light_DarkActionBar = 0x7f0d0079;
        public static int Theme_Base = 0x7f0d007c;
        public static int Theme_Base_AppCompat = 0x7f0d007e;
        public static int Theme_Base_AppCompat_Light = 0x7f0d007f;
        public static int Theme_Base_AppCompat_Light_DarkActionBar = 0x7f0d0080;
        public static int Theme_Base_Light = 0x7f0d007d;
        public static int Theme_Gallery = 0x7f0d008b;
        public static int Theme_Gallery_ActionBar = 0x7f0d008c;
        public static int Theme_Gallery_ActionBar_Overlay = 0x7f0d008d;
        public static int Theme_Gallery_Dialog = 0x7f0d008a;
        public static int Theme_GalleryBase = 0x7f0d0089;
        public static int Theme_MediaRouter = 0x7f0d0085;
        public static int Theme_MediaRouter_Light = 0x7f0d0086;
        public static int Theme_ProxyLauncher = 0x7f0d0092;
        public static int Theme_WallpaperCropper = 0x7f0d00a2;
        public static int UndoBar = 0x7f0d009f;
        public static int UndoBarButton = 0x7f0d00a1;
        public static int UndoBarMessage = 0x7f0d00a0;
        public static int WallpaperCropperActionBar = 0x7f0d00a3;
        public static int Widget_AppCompat_ActionBar = 0x7f0d0000;
        public static int Widget_AppCompat_ActionBar_Solid = 0x7f0d0002;
        public static int Widget_AppCompat_ActionBar_TabBar = 0x7f0d0011;
        public static int Widget_AppCompat_ActionBar_TabText = 0x7f0d0017;
        public static int Widget_AppCompat_ActionBar_TabView = 0x7f0d0014;
        public static int Widget_AppCompat_ActionButton = 0x7f0d000b;
        public static int Widget_AppCompat_ActionButton_CloseMode = 0x7f0d000d;
        public static int Widget_AppCompat_ActionButton_Overflow = 0x7f0d000f;
        public static int Widget_AppCompat_ActionMode = 0x7f0d001b;
        public static int Widget_AppCompat_ActivityChooserView = 0x7f0d0038;
        public static int Widget_AppCompat_AutoCompleteTextView = 0x7f0d0036;
        public static int Widget_AppCompat_Base_ActionBar = 0x7f0d003a;
        public static int Widget_AppCompat_Base_ActionBar_Solid = 0x7f0d003c;
        public static int Widget_AppCompat_Base_ActionBar_TabBar = 0x7f0d0045;
        public static int Widget_AppCompat_Base_ActionBar_TabText = 0x7f0d004b;
        public static int Widget_AppCompat_Base_ActionBar_TabView = 0x7f0d0048;
        public static int Widget_AppCompat_Base_ActionButton = 0x7f0d003f;
        public static int Widget_AppCompat_Base_ActionButton_CloseMode = 0x7f0d0041;
        public static int Widget_AppCompat_Base_ActionButton_Overflow = 0x7f0d0043;
        public static int Widget_AppCompat_Base_ActionMode = 0x7f0d004e;
        public static int Widget_AppCompat_Base_ActivityChooserView = 0x7f0d0075;
        public static int Widget_AppCompat_Base_AutoCompleteTextView = 0x7f0d0073;
        public static int Widget_AppCompat_Base_DropDownItem_Spinner = 0x7f0d005d;
        public static int Widget_AppCompat_Base_ListPopupWindow = 0x7f0d0065;
        public static int Widget_AppCompat_Base_ListView_DropDown = 0x7f0d005f;
        public static int Widget_AppCompat_Base_ListView_Menu = 0x7f0d0064;
        public static int Widget_AppCompat_Base_PopupMenu = 0x7f0d0067;
        public static int Widget_AppCompat_Base_ProgressBar = 0x7f0d005a;
        public static int Widget_AppCompat_Base_ProgressBar_Horizontal = 0x7f0d0059;
        public static int Widget_AppCompat_Base_Spinner = 0x7f0d005b;
        public static int Widget_AppCompat_DropDownItem_Spinner = 0x7f0d0024;
        public static int Widget_AppCompat_Light_ActionBar = 0x7f0d0001;
        public static int Widget_AppCompat_Light_ActionBar_Solid = 0x7f0d0003;
        public static int Widget_AppCompat_Light_ActionBar_Solid_Inverse = 0x7f0d0004;
        public static int Widget_AppCompat_Light_ActionBar_TabBar = 0x7f0d0012;
        public static int Widget_AppCompat_Light_ActionBar_TabBar_Inverse = 0x7f0d0013;
        public static int Widget_AppCompat_Light_ActionBar_TabText = 0x7f0d0018;
        public static int Widget_AppCompat_Light_ActionBar_TabText_Inverse = 0x7f0d0019;
        public static int Widget_AppCompat_Light_ActionBar_TabView = 0x7f0d0015;
        public static int Widget_AppCompat_Light_ActionBar_TabView_Inverse = 0x7f0d0016;
        public static int Widget_AppCompat_Light_ActionButton = 0x7f0d000c;
        public static int Widget_AppCompat_Light_ActionButton_CloseMode = 0x7f0d000e;
        public static int Widget_AppCompat_Light_ActionButton_Overflow = 0x7f0d0010;
        public static int Widget_AppCompat_Light_ActionMode_Inverse = 0x7f0d001c;
        public static int Widget_AppCompat_Light_ActivityChooserView = 0x7f0d0039;
        public static int Widget_AppCompat_Light_AutoCompleteTextView = 0x7f0d0037;
        public static int Widget_AppCompat_Light_Base_ActionBar = 0x7f0d003b;
        public static int Widget_AppCompat_Light_Base_ActionBar_Solid = 0x7f0d003d;
        public static int Widget_AppCompat_Light_Base_ActionBar_Solid_Inverse = 0x7f0d003e;
        public static int Widget_AppCompat_Light_Base_ActionBar_TabBar = 0x7f0d0046;
        public static int Widget_AppCompat_Light_Base_ActionBar_TabBar_Inverse = 0x7f0d0047;
        public static int Widget_AppCompat_Light_Base_ActionBar_TabText = 0x7f0d004c;
        public static int Widget_AppCompat_Light_Base_ActionBar_TabText_Inverse = 0x7f0d004d;
        public static int Widget_AppCompat_Light_Base_ActionBar_TabView = 0x7f0d0049;
        public static int Widget_AppCompat_Light_Base_ActionBar_TabView_Inverse = 0x7f0d004a;
        public static int Widget_AppCompat_Light_Base_ActionButton = 0x7f0d0040;
        public static int Widget_AppCompat_Light_Base_ActionButton_CloseMode = 0x7f0d0042;
        public static int Widget_AppCompat_Light_Base_ActionButton_Overflow = 0x7f0d0044;
        public static int Widget_AppCompat_Light_Base_ActionMode_Inverse = 0x7f0d004f;
        public static int Widget_AppCompat_Light_Base_ActivityChooserView = 0x7f0d0076;
        public static int Widget_AppCompat_Light_Base_AutoCompleteTextView = 0x7f0d0074;
        public static int Widget_AppCompat_Light_Base_DropDownItem_Spinner = 0x7f0d005e;
        public static int Widget_AppCompat_Light_Base_ListPopupWindow = 0x7f0d0066;
        public static int Widget_AppCompat_Light_Base_ListView_DropDown = 0x7f0d0060;
        public static int Widget_AppCompat_Light_Base_PopupMenu = 0x7f0d0068;
        public static int Widget_AppCompat_Light_Base_Spinner = 0x7f0d005c;
        public static int Widget_AppCompat_Light_DropDownItem_Spinner = 0x7f0d0025;
        public static int Widget_AppCompat_Light_ListPopupWindow = 0x7f0d002a;
        public static int Widget_AppCompat_Light_ListView_DropDown = 0x7f0d0027;
        public static int Widget_AppCompat_Light_PopupMenu = 0x7f0d002c;
        public static int Widget_AppCompat_Light_Spinner_DropDown_ActionBar = 0x7f0d0023;
        public static int Widget_AppCompat_ListPopupWindow = 0x7f0d0029;
        public static int Widget_AppCompat_ListView_DropDown = 0x7f0d0026;
        public static int Widget_AppCompat_ListView_Menu = 0x7f0d002d;
        public static int Widget_AppCompat_PopupMenu = 0x7f0d002b;
        public static int Widget_AppCompat_ProgressBar = 0x7f0d000a;
        public static int Widget_AppCompat_ProgressBar_Horizontal = 0x7f0d0009;
        public static int Widget_AppCompat_Spinner_DropDown_ActionBar = 0x7f0d0022;
        public static int Widget_MediaRouter_Light_MediaRouteButton = 0x7f0d0084;
        public static int Widget_MediaRouter_MediaRouteButton = 0x7f0d0083;
        public static int com_facebook_loginview_default_style = 0x7f0d0087;
        public static int com_facebook_loginview_silver_style = 0x7f0d0088;

        public style()
        {
        }
    }

    public static final class string
    {

        public static int abc_action_bar_home_description = 0x7f0c0001;
        public static int abc_action_bar_up_description = 0x7f0c0002;
        public static int abc_action_menu_overflow_description = 0x7f0c0003;
        public static int abc_action_mode_done = 0x7f0c0000;
        public static int abc_activity_chooser_view_see_all = 0x7f0c000a;
        public static int abc_activitychooserview_choose_application = 0x7f0c0009;
        public static int abc_searchview_description_clear = 0x7f0c0006;
        public static int abc_searchview_description_query = 0x7f0c0005;
        public static int abc_searchview_description_search = 0x7f0c0004;
        public static int abc_searchview_description_submit = 0x7f0c0007;
        public static int abc_searchview_description_voice = 0x7f0c0008;
        public static int abc_shareactionprovider_share_with = 0x7f0c000c;
        public static int abc_shareactionprovider_share_with_application = 0x7f0c000b;
        public static int accessibility_pause_video = 0x7f0c003d;
        public static int accessibility_play_video = 0x7f0c003c;
        public static int accessibility_reload_video = 0x7f0c003e;
        public static int accessibility_time_bar = 0x7f0c003f;
        public static int add_data_source_title = 0x7f0c0043;
        public static int add_picasa_account = 0x7f0c0057;
        public static int albums = 0x7f0c0046;
        public static int app_id = 0x7f0c0041;
        public static int app_name = 0x7f0c002c;
        public static int around = 0x7f0c004a;
        public static int audio_effects = 0x7f0c0039;
        public static int bass_boost_strength = 0x7f0c003a;
        public static int cancel = 0x7f0c0049;
        public static int cast = 0x7f0c0065;
        public static int com_facebook_choose_friends = 0x7f0c0022;
        public static int com_facebook_dialogloginactivity_ok_button = 0x7f0c0013;
        public static int com_facebook_internet_permission_error_message = 0x7f0c0026;
        public static int com_facebook_internet_permission_error_title = 0x7f0c0025;
        public static int com_facebook_loading = 0x7f0c0024;
        public static int com_facebook_loginview_cancel_action = 0x7f0c0019;
        public static int com_facebook_loginview_log_in_button = 0x7f0c0015;
        public static int com_facebook_loginview_log_out_action = 0x7f0c0018;
        public static int com_facebook_loginview_log_out_button = 0x7f0c0014;
        public static int com_facebook_loginview_logged_in_as = 0x7f0c0016;
        public static int com_facebook_loginview_logged_in_using_facebook = 0x7f0c0017;
        public static int com_facebook_logo_content_description = 0x7f0c001a;
        public static int com_facebook_nearby = 0x7f0c0023;
        public static int com_facebook_picker_done_button_text = 0x7f0c0021;
        public static int com_facebook_placepicker_subtitle_catetory_only_format = 0x7f0c001f;
        public static int com_facebook_placepicker_subtitle_format = 0x7f0c001e;
        public static int com_facebook_placepicker_subtitle_were_here_only_format = 0x7f0c0020;
        public static int com_facebook_requesterror_password_changed = 0x7f0c0029;
        public static int com_facebook_requesterror_permissions = 0x7f0c002b;
        public static int com_facebook_requesterror_reconnect = 0x7f0c002a;
        public static int com_facebook_requesterror_relogin = 0x7f0c0028;
        public static int com_facebook_requesterror_web_login = 0x7f0c0027;
        public static int com_facebook_usersettingsfragment_log_in_button = 0x7f0c001b;
        public static int com_facebook_usersettingsfragment_logged_in = 0x7f0c001c;
        public static int com_facebook_usersettingsfragment_not_logged_in = 0x7f0c001d;
        public static int crop_activity_title = 0x7f0c0068;
        public static int data_source_all = 0x7f0c0050;
        public static int data_source_dropbox = 0x7f0c0055;
        public static int data_source_facebook = 0x7f0c0054;
        public static int data_source_flickr = 0x7f0c0053;
        public static int data_source_local = 0x7f0c0051;
        public static int data_source_picasa = 0x7f0c0052;
        public static int data_sources = 0x7f0c0042;
        public static int delete = 0x7f0c0030;
        public static int details_hms = 0x7f0c0032;
        public static int details_ms = 0x7f0c0031;
        public static int dialog_album = 0x7f0c005e;
        public static int dialog_date = 0x7f0c0060;
        public static int dialog_type = 0x7f0c005f;
        public static int downloading_image_failed = 0x7f0c005c;
        public static int downloading_image_title = 0x7f0c005b;
        public static int events = 0x7f0c0044;
        public static int folder_sync_title = 0x7f0c0062;
        public static int getting_contents_title = 0x7f0c0063;
        public static int headset_plug = 0x7f0c0047;
        public static int info_not_available = 0x7f0c0067;
        public static int loading = 0x7f0c002d;
        public static int loading_video = 0x7f0c0034;
        public static int media = 0x7f0c0045;
        public static int menu_camera = 0x7f0c0061;
        public static int menu_play = 0x7f0c0064;
        public static int movie_view_label = 0x7f0c0033;
        public static int mr_media_route_button_content_description = 0x7f0c000f;
        public static int mr_media_route_chooser_searching = 0x7f0c0011;
        public static int mr_media_route_chooser_title = 0x7f0c0010;
        public static int mr_media_route_controller_disconnect = 0x7f0c0012;
        public static int mr_system_route_name = 0x7f0c000d;
        public static int mr_user_route_category_name = 0x7f0c000e;
        public static int no_photos = 0x7f0c002e;
        public static int ok = 0x7f0c0048;
        public static int posts = 0x7f0c004b;
        public static int remove_data_source = 0x7f0c0056;
        public static int remove_picasa_account = 0x7f0c0058;
        public static int resume_playing_message = 0x7f0c0036;
        public static int resume_playing_restart = 0x7f0c0038;
        public static int resume_playing_resume = 0x7f0c0037;
        public static int resume_playing_title = 0x7f0c0035;
        public static int save_image_title = 0x7f0c0069;
        public static int set_wallpaper_string = 0x7f0c005a;
        public static int share = 0x7f0c002f;
        public static int show_on_map = 0x7f0c0040;
        public static int take_photo = 0x7f0c005d;
        public static int this_month = 0x7f0c004f;
        public static int this_week = 0x7f0c004e;
        public static int today = 0x7f0c004c;
        public static int uncategorized_album = 0x7f0c0059;
        public static int undo = 0x7f0c0066;
        public static int virtualizer_strength = 0x7f0c003b;
        public static int yesterday = 0x7f0c004d;

        public string()
        {
        }
    }

    public static final class plurals
    {

        public static int delete_msg = 0x7f0e0002;
        public static int number_of_items_selected = 0x7f0e0001;
        public static int number_of_photos = 0x7f0e0000;

        public plurals()
        {
        }
    }

    public static final class mipmap
    {

        public static int ic_launcher_camera = 0x7f030000;
        public static int ic_launcher_video_camera = 0x7f030001;

        public mipmap()
        {
        }
    }

    public static final class menu
    {

        public static int full_screen = 0x7f0f0000;
        public static int gallery = 0x7f0f0001;
        public static int grid_menu = 0x7f0f0002;
        public static int movie = 0x7f0f0003;
        public static int slide = 0x7f0f0004;

        public menu()
        {
        }
    }

    public static final class layout
    {

        public static int abc_action_bar_decor = 0x7f040000;
        public static int abc_action_bar_decor_include = 0x7f040001;
        public static int abc_action_bar_decor_overlay = 0x7f040002;
        public static int abc_action_bar_home = 0x7f040003;
        public static int abc_action_bar_tab = 0x7f040004;
        public static int abc_action_bar_tabbar = 0x7f040005;
        public static int abc_action_bar_title_item = 0x7f040006;
        public static int abc_action_bar_view_list_nav_layout = 0x7f040007;
        public static int abc_action_menu_item_layout = 0x7f040008;
        public static int abc_action_menu_layout = 0x7f040009;
        public static int abc_action_mode_bar = 0x7f04000a;
        public static int abc_action_mode_close_item = 0x7f04000b;
        public static int abc_activity_chooser_view = 0x7f04000c;
        public static int abc_activity_chooser_view_include = 0x7f04000d;
        public static int abc_activity_chooser_view_list_item = 0x7f04000e;
        public static int abc_expanded_menu_layout = 0x7f04000f;
        public static int abc_list_menu_item_checkbox = 0x7f040010;
        public static int abc_list_menu_item_icon = 0x7f040011;
        public static int abc_list_menu_item_layout = 0x7f040012;
        public static int abc_list_menu_item_radio = 0x7f040013;
        public static int abc_popup_menu_item_layout = 0x7f040014;
        public static int abc_search_dropdown_item_icons_2line = 0x7f040015;
        public static int abc_search_view = 0x7f040016;
        public static int actionbar_set_wallpaper = 0x7f040017;
        public static int audio_effects_dialog = 0x7f040018;
        public static int com_facebook_friendpickerfragment = 0x7f040019;
        public static int com_facebook_login_activity_layout = 0x7f04001a;
        public static int com_facebook_picker_activity_circle_row = 0x7f04001b;
        public static int com_facebook_picker_checkbox = 0x7f04001c;
        public static int com_facebook_picker_image = 0x7f04001d;
        public static int com_facebook_picker_list_row = 0x7f04001e;
        public static int com_facebook_picker_list_section_header = 0x7f04001f;
        public static int com_facebook_picker_search_box = 0x7f040020;
        public static int com_facebook_picker_title_bar = 0x7f040021;
        public static int com_facebook_picker_title_bar_stub = 0x7f040022;
        public static int com_facebook_placepickerfragment = 0x7f040023;
        public static int com_facebook_placepickerfragment_list_row = 0x7f040024;
        public static int com_facebook_search_bar_layout = 0x7f040025;
        public static int com_facebook_usersettingsfragment = 0x7f040026;
        public static int details_pane = 0x7f040027;
        public static int drawer_list_item = 0x7f040028;
        public static int drawer_list_view_type_item = 0x7f040029;
        public static int drawer_separator = 0x7f04002a;
        public static int full_screen = 0x7f04002b;
        public static int group_content = 0x7f04002c;
        public static int group_header = 0x7f04002d;
        public static int knob = 0x7f04002e;
        public static int main = 0x7f04002f;
        public static int movie_view = 0x7f040030;
        public static int mr_media_route_chooser_dialog = 0x7f040031;
        public static int mr_media_route_controller_dialog = 0x7f040032;
        public static int mr_media_route_list_item = 0x7f040033;
        public static int photo_grid = 0x7f040034;
        public static int photo_group = 0x7f040035;
        public static int photo_group_inverse = 0x7f040036;
        public static int photo_group_item = 0x7f040037;
        public static int photo_group_item_inverse = 0x7f040038;
        public static int photogroup_content = 0x7f040039;
        public static int placeholder_loading = 0x7f04003a;
        public static int square_thumbnail = 0x7f04003b;
        public static int support_simple_spinner_dropdown_item = 0x7f04003c;
        public static int thumbnail = 0x7f04003d;
        public static int wallpaper_cropper = 0x7f04003e;

        public layout()
        {
        }
    }

    public static final class integer
    {

        public static int abc_max_action_buttons = 0x7f0b0000;
        public static int num_columns = 0x7f0b0002;
        public static int undobar_hide_delay = 0x7f0b0001;

        public integer()
        {
        }
    }

    public static final class id
    {

        public static int aEffectsPanel = 0x7f070044;
        public static int action_bar = 0x7f070023;
        public static int action_bar_activity_content = 0x7f070015;
        public static int action_bar_container = 0x7f070022;
        public static int action_bar_overlay_layout = 0x7f070026;
        public static int action_bar_root = 0x7f070021;
        public static int action_bar_subtitle = 0x7f07002a;
        public static int action_bar_title = 0x7f070029;
        public static int action_context_bar = 0x7f070024;
        public static int action_delete = 0x7f070094;
        public static int action_map = 0x7f070097;
        public static int action_menu_divider = 0x7f070016;
        public static int action_menu_presenter = 0x7f070017;
        public static int action_mode_close_button = 0x7f07002b;
        public static int action_select_all = 0x7f07001f;
        public static int action_share = 0x7f07009a;
        public static int action_toggle_full_caching = 0x7f07001e;
        public static int action_wallpaper = 0x7f070096;
        public static int activity_chooser_view_content = 0x7f07002c;
        public static int add_photo_source = 0x7f070081;
        public static int add_provider_item = 0x7f070078;
        public static int always = 0x7f07000b;
        public static int audio_effects_switch = 0x7f070043;
        public static int bBStrengthKnob = 0x7f070045;
        public static int beginning = 0x7f070011;
        public static int cast = 0x7f070098;
        public static int checkbox = 0x7f070034;
        public static int collapseActionView = 0x7f07000d;
        public static int com_facebook_login_activity_progress_bar = 0x7f070049;
        public static int com_facebook_picker_activity_circle = 0x7f070048;
        public static int com_facebook_picker_checkbox = 0x7f07004b;
        public static int com_facebook_picker_checkbox_stub = 0x7f07004f;
        public static int com_facebook_picker_divider = 0x7f070053;
        public static int com_facebook_picker_done_button = 0x7f070052;
        public static int com_facebook_picker_image = 0x7f07004c;
        public static int com_facebook_picker_list_section_header = 0x7f070050;
        public static int com_facebook_picker_list_view = 0x7f070047;
        public static int com_facebook_picker_profile_pic_stub = 0x7f07004d;
        public static int com_facebook_picker_row_activity_circle = 0x7f07004a;
        public static int com_facebook_picker_search_text = 0x7f070058;
        public static int com_facebook_picker_title = 0x7f07004e;
        public static int com_facebook_picker_title_bar = 0x7f070055;
        public static int com_facebook_picker_title_bar_stub = 0x7f070054;
        public static int com_facebook_picker_top_bar = 0x7f070051;
        public static int com_facebook_search_bar_view = 0x7f070057;
        public static int com_facebook_usersettingsfragment_login_button = 0x7f07005b;
        public static int com_facebook_usersettingsfragment_logo_image = 0x7f070059;
        public static int com_facebook_usersettingsfragment_profile_name = 0x7f07005a;
        public static int content = 0x7f070075;
        public static int cropView = 0x7f070091;
        public static int default_activity_button = 0x7f07002f;
        public static int details_view = 0x7f07005c;
        public static int dialog = 0x7f07000e;
        public static int disableHome = 0x7f070008;
        public static int drawer_layout = 0x7f070074;
        public static int drawer_root = 0x7f070076;
        public static int dropdown = 0x7f07000f;
        public static int edit_query = 0x7f070037;
        public static int empty_buttons = 0x7f070080;
        public static int end = 0x7f070013;
        public static int expand_activities_button = 0x7f07002d;
        public static int expanded_menu = 0x7f070033;
        public static int full_image = 0x7f07008c;
        public static int fullscreen_video_overlay = 0x7f07008d;
        public static int gridContainer = 0x7f07006b;
        public static int group_header_image = 0x7f07006c;
        public static int group_header_subtitle = 0x7f07006e;
        public static int group_header_title = 0x7f07006d;
        public static int grouped_photo_view = 0x7f07008a;
        public static int header = 0x7f070089;
        public static int home = 0x7f070014;
        public static int homeAsUp = 0x7f070005;
        public static int horizontal = 0x7f07001c;
        public static int icon = 0x7f070031;
        public static int ifRoom = 0x7f07000a;
        public static int image = 0x7f07002e;
        public static int knob_foreground = 0x7f07006f;
        public static int knob_label = 0x7f070073;
        public static int knob_toggle_off = 0x7f070071;
        public static int knob_toggle_on = 0x7f070070;
        public static int knob_value = 0x7f070072;
        public static int label = 0x7f070061;
        public static int large = 0x7f07001b;
        public static int left_drawer = 0x7f070077;
        public static int level_one_container = 0x7f070084;
        public static int level_two_container = 0x7f070086;
        public static int listContainer = 0x7f07008b;
        public static int listMode = 0x7f070001;
        public static int list_item = 0x7f070030;
        public static int loading = 0x7f070092;
        public static int media_route_control_frame = 0x7f07007e;
        public static int media_route_disconnect_button = 0x7f07007f;
        public static int media_route_list = 0x7f07007b;
        public static int media_route_volume_layout = 0x7f07007c;
        public static int media_route_volume_slider = 0x7f07007d;
        public static int menu_camera = 0x7f070099;
        public static int menu_item_edit = 0x7f070095;
        public static int menu_item_share = 0x7f070093;
        public static int menu_slide = 0x7f07009b;
        public static int middle = 0x7f070012;
        public static int movie_view_root = 0x7f070079;
        public static int never = 0x7f070009;
        public static int none = 0x7f070010;
        public static int normal = 0x7f070000;
        public static int one = 0x7f070085;
        public static int pager = 0x7f070065;
        public static int photoGrid = 0x7f070083;
        public static int photo_album = 0x7f07005f;
        public static int photo_date = 0x7f07005e;
        public static int photo_source = 0x7f070060;
        public static int photo_title = 0x7f07005d;
        public static int picker_subtitle = 0x7f070056;
        public static int progressContainer = 0x7f07006a;
        public static int progress_circular = 0x7f070018;
        public static int progress_horizontal = 0x7f070019;
        public static int radio = 0x7f070036;
        public static int root = 0x7f070064;
        public static int search_badge = 0x7f070039;
        public static int search_bar = 0x7f070038;
        public static int search_button = 0x7f07003a;
        public static int search_close_btn = 0x7f07003f;
        public static int search_edit_frame = 0x7f07003b;
        public static int search_go_btn = 0x7f070041;
        public static int search_mag_icon = 0x7f07003c;
        public static int search_plate = 0x7f07003d;
        public static int search_src_text = 0x7f07003e;
        public static int search_voice_btn = 0x7f070042;
        public static int shortcut = 0x7f070035;
        public static int showCustom = 0x7f070007;
        public static int showHome = 0x7f070004;
        public static int showTitle = 0x7f070006;
        public static int sliding_layout = 0x7f070063;
        public static int small = 0x7f07001a;
        public static int split_action_bar = 0x7f070025;
        public static int submit_area = 0x7f070040;
        public static int surface_view = 0x7f07007a;
        public static int sync = 0x7f070062;
        public static int tabMode = 0x7f070002;
        public static int take_photo = 0x7f070082;
        public static int three = 0x7f070088;
        public static int thumbnail = 0x7f070066;
        public static int thumbnail_image = 0x7f07008e;
        public static int title = 0x7f070032;
        public static int top_action_bar = 0x7f070027;
        public static int two = 0x7f070087;
        public static int undobar = 0x7f070067;
        public static int undobar_button = 0x7f070069;
        public static int undobar_message = 0x7f070068;
        public static int up = 0x7f070028;
        public static int useLogo = 0x7f070003;
        public static int vIStrengthKnob = 0x7f070046;
        public static int vertical = 0x7f07001d;
        public static int video_overlay = 0x7f07008f;
        public static int viewpager = 0x7f070020;
        public static int wallpaper_root = 0x7f070090;
        public static int withText = 0x7f07000c;

        public id()
        {
        }
    }

    public static final class drawable
    {

        public static int abc_ab_bottom_solid_dark_holo = 0x7f020000;
        public static int abc_ab_bottom_solid_light_holo = 0x7f020001;
        public static int abc_ab_bottom_transparent_dark_holo = 0x7f020002;
        public static int abc_ab_bottom_transparent_light_holo = 0x7f020003;
        public static int abc_ab_share_pack_holo_dark = 0x7f020004;
        public static int abc_ab_share_pack_holo_light = 0x7f020005;
        public static int abc_ab_solid_dark_holo = 0x7f020006;
        public static int abc_ab_solid_light_holo = 0x7f020007;
        public static int abc_ab_stacked_solid_dark_holo = 0x7f020008;
        public static int abc_ab_stacked_solid_light_holo = 0x7f020009;
        public static int abc_ab_stacked_transparent_dark_holo = 0x7f02000a;
        public static int abc_ab_stacked_transparent_light_holo = 0x7f02000b;
        public static int abc_ab_transparent_dark_holo = 0x7f02000c;
        public static int abc_ab_transparent_light_holo = 0x7f02000d;
        public static int abc_cab_background_bottom_holo_dark = 0x7f02000e;
        public static int abc_cab_background_bottom_holo_light = 0x7f02000f;
        public static int abc_cab_background_top_holo_dark = 0x7f020010;
        public static int abc_cab_background_top_holo_light = 0x7f020011;
        public static int abc_ic_ab_back_holo_dark = 0x7f020012;
        public static int abc_ic_ab_back_holo_light = 0x7f020013;
        public static int abc_ic_cab_done_holo_dark = 0x7f020014;
        public static int abc_ic_cab_done_holo_light = 0x7f020015;
        public static int abc_ic_clear = 0x7f020016;
        public static int abc_ic_clear_disabled = 0x7f020017;
        public static int abc_ic_clear_holo_light = 0x7f020018;
        public static int abc_ic_clear_normal = 0x7f020019;
        public static int abc_ic_clear_search_api_disabled_holo_light = 0x7f02001a;
        public static int abc_ic_clear_search_api_holo_light = 0x7f02001b;
        public static int abc_ic_commit_search_api_holo_dark = 0x7f02001c;
        public static int abc_ic_commit_search_api_holo_light = 0x7f02001d;
        public static int abc_ic_go = 0x7f02001e;
        public static int abc_ic_go_search_api_holo_light = 0x7f02001f;
        public static int abc_ic_menu_moreoverflow_normal_holo_dark = 0x7f020020;
        public static int abc_ic_menu_moreoverflow_normal_holo_light = 0x7f020021;
        public static int abc_ic_menu_share_holo_dark = 0x7f020022;
        public static int abc_ic_menu_share_holo_light = 0x7f020023;
        public static int abc_ic_search = 0x7f020024;
        public static int abc_ic_search_api_holo_light = 0x7f020025;
        public static int abc_ic_voice_search = 0x7f020026;
        public static int abc_ic_voice_search_api_holo_light = 0x7f020027;
        public static int abc_item_background_holo_dark = 0x7f020028;
        public static int abc_item_background_holo_light = 0x7f020029;
        public static int abc_list_divider_holo_dark = 0x7f02002a;
        public static int abc_list_divider_holo_light = 0x7f02002b;
        public static int abc_list_focused_holo = 0x7f02002c;
        public static int abc_list_longpressed_holo = 0x7f02002d;
        public static int abc_list_pressed_holo_dark = 0x7f02002e;
        public static int abc_list_pressed_holo_light = 0x7f02002f;
        public static int abc_list_selector_background_transition_holo_dark = 0x7f020030;
        public static int abc_list_selector_background_transition_holo_light = 0x7f020031;
        public static int abc_list_selector_disabled_holo_dark = 0x7f020032;
        public static int abc_list_selector_disabled_holo_light = 0x7f020033;
        public static int abc_list_selector_holo_dark = 0x7f020034;
        public static int abc_list_selector_holo_light = 0x7f020035;
        public static int abc_menu_dropdown_panel_holo_dark = 0x7f020036;
        public static int abc_menu_dropdown_panel_holo_light = 0x7f020037;
        public static int abc_menu_hardkey_panel_holo_dark = 0x7f020038;
        public static int abc_menu_hardkey_panel_holo_light = 0x7f020039;
        public static int abc_search_dropdown_dark = 0x7f02003a;
        public static int abc_search_dropdown_light = 0x7f02003b;
        public static int abc_spinner_ab_default_holo_dark = 0x7f02003c;
        public static int abc_spinner_ab_default_holo_light = 0x7f02003d;
        public static int abc_spinner_ab_disabled_holo_dark = 0x7f02003e;
        public static int abc_spinner_ab_disabled_holo_light = 0x7f02003f;
        public static int abc_spinner_ab_focused_holo_dark = 0x7f020040;
        public static int abc_spinner_ab_focused_holo_light = 0x7f020041;
        public static int abc_spinner_ab_holo_dark = 0x7f020042;
        public static int abc_spinner_ab_holo_light = 0x7f020043;
        public static int abc_spinner_ab_pressed_holo_dark = 0x7f020044;
        public static int abc_spinner_ab_pressed_holo_light = 0x7f020045;
        public static int abc_tab_indicator_ab_holo = 0x7f020046;
        public static int abc_tab_selected_focused_holo = 0x7f020047;
        public static int abc_tab_selected_holo = 0x7f020048;
        public static int abc_tab_selected_pressed_holo = 0x7f020049;
        public static int abc_tab_unselected_pressed_holo = 0x7f02004a;
        public static int abc_textfield_search_default_holo_dark = 0x7f02004b;
        public static int abc_textfield_search_default_holo_light = 0x7f02004c;
        public static int abc_textfield_search_right_default_holo_dark = 0x7f02004d;
        public static int abc_textfield_search_right_default_holo_light = 0x7f02004e;
        public static int abc_textfield_search_right_selected_holo_dark = 0x7f02004f;
        public static int abc_textfield_search_right_selected_holo_light = 0x7f020050;
        public static int abc_textfield_search_selected_holo_dark = 0x7f020051;
        public static int abc_textfield_search_selected_holo_light = 0x7f020052;
        public static int abc_textfield_searchview_holo_dark = 0x7f020053;
        public static int abc_textfield_searchview_holo_light = 0x7f020054;
        public static int abc_textfield_searchview_right_holo_dark = 0x7f020055;
        public static int abc_textfield_searchview_right_holo_light = 0x7f020056;
        public static int above_shadow = 0x7f020057;
        public static int action_about = 0x7f020058;
        public static int action_bar_two_line_background = 0x7f020059;
        public static int actionbar_translucent = 0x7f02005a;
        public static int activated_background_holo_dark = 0x7f02005b;
        public static int activated_grid = 0x7f02005c;
        public static int add_icon = 0x7f02005d;
        public static int background = 0x7f02005e;
        public static int below_shadow = 0x7f02005f;
        public static int bg_vidcontrol = 0x7f020060;
        public static int btn_make_offline_disabled_on_holo_dark = 0x7f020061;
        public static int btn_make_offline_normal_off_holo_dark = 0x7f020062;
        public static int btn_make_offline_normal_on_holo_dark = 0x7f020063;
        public static int cab_divider_vertical_dark = 0x7f020064;
        public static int capture_thumbnail_shadow = 0x7f020065;
        public static int com_facebook_button_blue = 0x7f020066;
        public static int com_facebook_button_blue_focused = 0x7f020067;
        public static int com_facebook_button_blue_normal = 0x7f020068;
        public static int com_facebook_button_blue_pressed = 0x7f020069;
        public static int com_facebook_button_check = 0x7f02006a;
        public static int com_facebook_button_check_off = 0x7f02006b;
        public static int com_facebook_button_check_on = 0x7f02006c;
        public static int com_facebook_button_grey_focused = 0x7f02006d;
        public static int com_facebook_button_grey_normal = 0x7f02006e;
        public static int com_facebook_button_grey_pressed = 0x7f02006f;
        public static int com_facebook_close = 0x7f020070;
        public static int com_facebook_inverse_icon = 0x7f020071;
        public static int com_facebook_list_divider = 0x7f020072;
        public static int com_facebook_list_section_header_background = 0x7f020073;
        public static int com_facebook_loginbutton_silver = 0x7f020074;
        public static int com_facebook_logo = 0x7f020075;
        public static int com_facebook_picker_default_separator_color = 0x7f0200fe;
        public static int com_facebook_picker_item_background = 0x7f020076;
        public static int com_facebook_picker_list_focused = 0x7f020077;
        public static int com_facebook_picker_list_longpressed = 0x7f020078;
        public static int com_facebook_picker_list_pressed = 0x7f020079;
        public static int com_facebook_picker_list_selector = 0x7f02007a;
        public static int com_facebook_picker_list_selector_background_transition = 0x7f02007b;
        public static int com_facebook_picker_list_selector_disabled = 0x7f02007c;
        public static int com_facebook_picker_magnifier = 0x7f02007d;
        public static int com_facebook_picker_top_button = 0x7f02007e;
        public static int com_facebook_place_default_icon = 0x7f02007f;
        public static int com_facebook_profile_default_icon = 0x7f020080;
        public static int com_facebook_profile_picture_blank_portrait = 0x7f020081;
        public static int com_facebook_profile_picture_blank_square = 0x7f020082;
        public static int com_facebook_top_background = 0x7f020083;
        public static int com_facebook_top_button = 0x7f020084;
        public static int com_facebook_usersettingsfragment_background_gradient = 0x7f020085;
        public static int dark_header = 0x7f020086;
        public static int dialog_full_holo_dark = 0x7f020087;
        public static int dropbox_logo = 0x7f020088;
        public static int dropdown_ic_arrow_normal_holo_dark = 0x7f020089;
        public static int facebook_logo = 0x7f02008a;
        public static int flickr_logo = 0x7f02008b;
        public static int frame_overlay_gallery_camera = 0x7f02008c;
        public static int frame_overlay_gallery_folder = 0x7f02008d;
        public static int frame_overlay_gallery_picasa = 0x7f02008e;
        public static int gallery_placeholder = 0x7f02008f;
        public static int geometry_shadow = 0x7f020090;
        public static int grid_selection = 0x7f020091;
        public static int ic_360pano_holo_light = 0x7f020092;
        public static int ic_action_bar = 0x7f020093;
        public static int ic_action_gallery = 0x7f020094;
        public static int ic_albums = 0x7f020095;
        public static int ic_btn_shutter_retake = 0x7f020096;
        public static int ic_cameraalbum_overlay = 0x7f020097;
        public static int ic_control_play = 0x7f020098;
        public static int ic_delete = 0x7f020099;
        public static int ic_drawer = 0x7f02009a;
        public static int ic_effects_holo_light = 0x7f02009b;
        public static int ic_effects_holo_light_large = 0x7f02009c;
        public static int ic_effects_holo_light_xlarge = 0x7f02009d;
        public static int ic_gallery = 0x7f02009e;
        public static int ic_gallery_play = 0x7f02009f;
        public static int ic_gallery_play_big = 0x7f0200a0;
        public static int ic_imagesize = 0x7f0200a1;
        public static int ic_launcher = 0x7f0200a2;
        public static int ic_menu_camera_holo_light = 0x7f0200a3;
        public static int ic_menu_cancel_holo_light = 0x7f0200a4;
        public static int ic_menu_done_holo_light = 0x7f0200a5;
        public static int ic_menu_edit_holo_dark = 0x7f0200a6;
        public static int ic_menu_info_details = 0x7f0200a7;
        public static int ic_menu_make_offline = 0x7f0200a8;
        public static int ic_menu_ptp_holo_light = 0x7f0200a9;
        public static int ic_menu_revert_holo_dark = 0x7f0200aa;
        public static int ic_menu_savephoto = 0x7f0200ab;
        public static int ic_menu_savephoto_disabled = 0x7f0200ac;
        public static int ic_menu_share_holo_light = 0x7f0200ad;
        public static int ic_menu_slideshow_holo_light = 0x7f0200ae;
        public static int ic_menu_tiny_planet = 0x7f0200af;
        public static int ic_menu_trash_holo_light = 0x7f0200b0;
        public static int ic_moments = 0x7f0200b1;
        public static int ic_scn_holo_light = 0x7f0200b2;
        public static int ic_scn_holo_light_large = 0x7f0200b3;
        public static int ic_scn_holo_light_xlarge = 0x7f0200b4;
        public static int ic_settings_holo_light = 0x7f0200b5;
        public static int ic_snapshot_border = 0x7f0200b6;
        public static int ic_snapshot_border_xlarge = 0x7f0200b7;
        public static int ic_switcher_menu_indicator = 0x7f0200b8;
        public static int ic_sync_anim_holo = 0x7f0200b9;
        public static int ic_undobar_undo = 0x7f0200ba;
        public static int ic_vidcontrol_pause = 0x7f0200bb;
        public static int ic_vidcontrol_play = 0x7f0200bc;
        public static int ic_vidcontrol_reload = 0x7f0200bd;
        public static int ic_video = 0x7f0200be;
        public static int ic_video_thumb = 0x7f0200bf;
        public static int ic_view_photosphere = 0x7f0200c0;
        public static int knob = 0x7f0200c1;
        public static int knob_bg = 0x7f0200c2;
        public static int knob_toggle_off = 0x7f0200c3;
        public static int knob_toggle_on = 0x7f0200c4;
        public static int list_activated_holo = 0x7f0200c5;
        public static int list_divider = 0x7f0200c6;
        public static int list_divider_holo_dark = 0x7f0200c7;
        public static int list_divider_large = 0x7f0200c8;
        public static int list_header_bg = 0x7f0200c9;
        public static int list_pressed_holo_light = 0x7f0200ca;
        public static int list_selector_background_selected = 0x7f0200cb;
        public static int locked = 0x7f0200cc;
        public static int menu_dropdown_panel_holo_dark = 0x7f0200cd;
        public static int mr_ic_audio_vol = 0x7f0200ce;
        public static int mr_ic_media_route_connecting_holo_dark = 0x7f0200cf;
        public static int mr_ic_media_route_connecting_holo_light = 0x7f0200d0;
        public static int mr_ic_media_route_disabled_holo_dark = 0x7f0200d1;
        public static int mr_ic_media_route_disabled_holo_light = 0x7f0200d2;
        public static int mr_ic_media_route_holo_dark = 0x7f0200d3;
        public static int mr_ic_media_route_holo_light = 0x7f0200d4;
        public static int mr_ic_media_route_off_holo_dark = 0x7f0200d5;
        public static int mr_ic_media_route_off_holo_light = 0x7f0200d6;
        public static int mr_ic_media_route_on_0_holo_dark = 0x7f0200d7;
        public static int mr_ic_media_route_on_0_holo_light = 0x7f0200d8;
        public static int mr_ic_media_route_on_1_holo_dark = 0x7f0200d9;
        public static int mr_ic_media_route_on_1_holo_light = 0x7f0200da;
        public static int mr_ic_media_route_on_2_holo_dark = 0x7f0200db;
        public static int mr_ic_media_route_on_2_holo_light = 0x7f0200dc;
        public static int mr_ic_media_route_on_holo_dark = 0x7f0200dd;
        public static int mr_ic_media_route_on_holo_light = 0x7f0200de;
        public static int navigation_add_background = 0x7f0200df;
        public static int on_screen_hint_frame = 0x7f0200e0;
        public static int overscroll_edge = 0x7f0200e1;
        public static int overscroll_glow = 0x7f0200e2;
        public static int panel_undo_holo = 0x7f0200e3;
        public static int picassa_logo = 0x7f0200e4;
        public static int placeholder_camera = 0x7f0200e5;
        public static int placeholder_empty = 0x7f0200e6;
        public static int placeholder_locked = 0x7f0200e7;
        public static int preview = 0x7f0200e8;
        public static int scrubber_knob = 0x7f0200e9;
        public static int set_wallpaper = 0x7f0200ea;
        public static int spinner_76_inner_holo = 0x7f0200eb;
        public static int spinner_76_outer_holo = 0x7f0200ec;
        public static int stat_notify_sdcard = 0x7f0200ed;
        public static int switch_bg_focused_holo_dark = 0x7f0200ee;
        public static int switch_bg_holo_dark = 0x7f0200ef;
        public static int switch_thumb_activated_holo_dark = 0x7f0200f0;
        public static int switch_thumb_disabled_holo_dark = 0x7f0200f1;
        public static int switch_thumb_holo_dark = 0x7f0200f2;
        public static int switch_thumb_pressed_holo_dark = 0x7f0200f3;
        public static int switcher_bg = 0x7f0200f4;
        public static int text_select_handle_left = 0x7f0200f5;
        public static int text_select_handle_right = 0x7f0200f6;
        public static int toast_frame_holo = 0x7f0200f7;
        public static int undobar = 0x7f0200f8;
        public static int undobar_button = 0x7f0200f9;
        public static int undobar_button_focused = 0x7f0200fa;
        public static int undobar_button_pressed = 0x7f0200fb;
        public static int undobar_divider = 0x7f0200fc;
        public static int white_text_bg_gradient = 0x7f0200fd;

        public drawable()
        {
        }
    }

    public static final class dimen
    {

        public static int abc_action_bar_default_height = 0x7f0a0002;
        public static int abc_action_bar_icon_vertical_padding = 0x7f0a0003;
        public static int abc_action_bar_progress_bar_size = 0x7f0a000a;
        public static int abc_action_bar_stacked_max_height = 0x7f0a0009;
        public static int abc_action_bar_stacked_tab_max_width = 0x7f0a0001;
        public static int abc_action_bar_subtitle_bottom_margin = 0x7f0a0007;
        public static int abc_action_bar_subtitle_text_size = 0x7f0a0005;
        public static int abc_action_bar_subtitle_top_margin = 0x7f0a0006;
        public static int abc_action_bar_title_text_size = 0x7f0a0004;
        public static int abc_action_button_min_width = 0x7f0a0008;
        public static int abc_config_prefDialogWidth = 0x7f0a0000;
        public static int abc_dropdownitem_icon_width = 0x7f0a0010;
        public static int abc_dropdownitem_text_padding_left = 0x7f0a000e;
        public static int abc_dropdownitem_text_padding_right = 0x7f0a000f;
        public static int abc_panel_menu_list_width = 0x7f0a000b;
        public static int abc_search_view_preferred_width = 0x7f0a000d;
        public static int abc_search_view_text_min_width = 0x7f0a000c;
        public static int com_facebook_loginview_compound_drawable_padding = 0x7f0a0019;
        public static int com_facebook_loginview_padding_bottom = 0x7f0a0018;
        public static int com_facebook_loginview_padding_left = 0x7f0a0015;
        public static int com_facebook_loginview_padding_right = 0x7f0a0016;
        public static int com_facebook_loginview_padding_top = 0x7f0a0017;
        public static int com_facebook_loginview_text_size = 0x7f0a001a;
        public static int com_facebook_picker_divider_width = 0x7f0a0012;
        public static int com_facebook_picker_place_image_size = 0x7f0a0011;
        public static int com_facebook_profilepictureview_preset_size_large = 0x7f0a001d;
        public static int com_facebook_profilepictureview_preset_size_normal = 0x7f0a001c;
        public static int com_facebook_profilepictureview_preset_size_small = 0x7f0a001b;
        public static int com_facebook_usersettingsfragment_profile_picture_height = 0x7f0a0014;
        public static int com_facebook_usersettingsfragment_profile_picture_width = 0x7f0a0013;
        public static int photo_grid_default_padding = 0x7f0a001e;
        public static int photo_grid_selected_padding = 0x7f0a001f;

        public dimen()
        {
        }
    }

    public static final class color
    {

        public static int abc_search_url_text_holo = 0x7f09002b;
        public static int abc_search_url_text_normal = 0x7f090000;
        public static int abc_search_url_text_pressed = 0x7f090002;
        public static int abc_search_url_text_selected = 0x7f090001;
        public static int action_bar_background = 0x7f09002a;
        public static int alpha_charcoal = 0x7f090027;
        public static int alpha_coral = 0x7f090021;
        public static int alpha_coral_light = 0x7f090022;
        public static int alpha_emerald = 0x7f090025;
        public static int alpha_emerald_light = 0x7f090026;
        public static int alpha_ivory = 0x7f090029;
        public static int alpha_plum = 0x7f090023;
        public static int alpha_plum_light = 0x7f090024;
        public static int alpha_poolside = 0x7f09001f;
        public static int alpha_poolside_light = 0x7f090020;
        public static int alpha_warm_gray = 0x7f090028;
        public static int charcoal = 0x7f09001c;
        public static int com_facebook_blue = 0x7f090005;
        public static int com_facebook_loginview_text_color = 0x7f090009;
        public static int com_facebook_picker_search_bar_background = 0x7f090003;
        public static int com_facebook_picker_search_bar_text = 0x7f090004;
        public static int com_facebook_usersettingsfragment_connected_shadow_color = 0x7f090007;
        public static int com_facebook_usersettingsfragment_connected_text_color = 0x7f090006;
        public static int com_facebook_usersettingsfragment_not_connected_text_color = 0x7f090008;
        public static int coral = 0x7f090016;
        public static int coral_light = 0x7f090017;
        public static int dark_gray = 0x7f090012;
        public static int darker_transparent = 0x7f09000a;
        public static int disabled = 0x7f09000e;
        public static int emerald = 0x7f09001a;
        public static int emerald_light = 0x7f09001b;
        public static int grey = 0x7f09000d;
        public static int highlight = 0x7f09000b;
        public static int holo_blue_bright = 0x7f090011;
        public static int holo_blue_dark = 0x7f090010;
        public static int holo_blue_light = 0x7f09000f;
        public static int ivory = 0x7f09001e;
        public static int lowlight = 0x7f09000c;
        public static int overlay_background = 0x7f090013;
        public static int plum = 0x7f090018;
        public static int plum_light = 0x7f090019;
        public static int poolside = 0x7f090014;
        public static int poolside_light = 0x7f090015;
        public static int warm_gray = 0x7f09001d;

        public color()
        {
        }
    }

    public static final class bool
    {

        public static int abc_action_bar_embed_tabs_pre_jb = 0x7f080000;
        public static int abc_action_bar_expanded_action_views_exclusive = 0x7f080001;
        public static int abc_config_actionMenuItemAllCaps = 0x7f080005;
        public static int abc_config_allowActionMenuItemTextWithIcon = 0x7f080004;
        public static int abc_config_showMenuShortcutsWhenKeyboardPresent = 0x7f080003;
        public static int abc_split_action_bar_is_narrow = 0x7f080002;

        public bool()
        {
        }
    }

    public static final class attr
    {

        public static int actionBarDivider = 0x7f01000b;
        public static int actionBarItemBackground = 0x7f01000c;
        public static int actionBarSize = 0x7f01000a;
        public static int actionBarSplitStyle = 0x7f010008;
        public static int actionBarStyle = 0x7f010007;
        public static int actionBarTabBarStyle = 0x7f010004;
        public static int actionBarTabStyle = 0x7f010003;
        public static int actionBarTabTextStyle = 0x7f010005;
        public static int actionBarWidgetTheme = 0x7f010009;
        public static int actionButtonStyle = 0x7f010012;
        public static int actionDropDownStyle = 0x7f010043;
        public static int actionLayout = 0x7f01004a;
        public static int actionMenuTextAppearance = 0x7f01000d;
        public static int actionMenuTextColor = 0x7f01000e;
        public static int actionModeBackground = 0x7f010038;
        public static int actionModeCloseButtonStyle = 0x7f010037;
        public static int actionModeCloseDrawable = 0x7f01003a;
        public static int actionModeCopyDrawable = 0x7f01003c;
        public static int actionModeCutDrawable = 0x7f01003b;
        public static int actionModeFindDrawable = 0x7f010040;
        public static int actionModePasteDrawable = 0x7f01003d;
        public static int actionModePopupWindowStyle = 0x7f010042;
        public static int actionModeSelectAllDrawable = 0x7f01003e;
        public static int actionModeShareDrawable = 0x7f01003f;
        public static int actionModeSplitBackground = 0x7f010039;
        public static int actionModeStyle = 0x7f010036;
        public static int actionModeWebSearchDrawable = 0x7f010041;
        public static int actionOverflowButtonStyle = 0x7f010006;
        public static int actionProviderClass = 0x7f01004c;
        public static int actionViewClass = 0x7f01004b;
        public static int activityChooserViewStyle = 0x7f010068;
        public static int background = 0x7f01002b;
        public static int backgroundSplit = 0x7f01002d;
        public static int backgroundStacked = 0x7f01002c;
        public static int buttonBarButtonStyle = 0x7f010014;
        public static int buttonBarStyle = 0x7f010013;
        public static int confirm_logout = 0x7f01007b;
        public static int customNavigationLayout = 0x7f01002e;
        public static int disableChildrenWhenDisabled = 0x7f010050;
        public static int displayOptions = 0x7f010024;
        public static int divider = 0x7f01002a;
        public static int dividerHorizontal = 0x7f010017;
        public static int dividerPadding = 0x7f010052;
        public static int dividerVertical = 0x7f010016;
        public static int done_button_background = 0x7f010075;
        public static int done_button_text = 0x7f010073;
        public static int dragView = 0x7f01008f;
        public static int dropDownListViewStyle = 0x7f01001d;
        public static int dropdownListPreferredItemHeight = 0x7f010044;
        public static int expandActivityOverflowButtonDrawable = 0x7f010067;
        public static int externalRouteEnabledDrawable = 0x7f01006a;
        public static int extra_fields = 0x7f010070;
        public static int fadeColor = 0x7f01008d;
        public static int fetch_user_info = 0x7f01007c;
        public static int flingVelocity = 0x7f01008e;
        public static int foreground = 0x7f010085;
        public static int galleryListPreferredItemHeightSmall = 0x7f010081;
        public static int hasStickyHeaders = 0x7f010088;
        public static int height = 0x7f010022;
        public static int homeAsUpIndicator = 0x7f01000f;
        public static int homeLayout = 0x7f01002f;
        public static int icon = 0x7f010028;
        public static int iconifiedByDefault = 0x7f010056;
        public static int indeterminateProgressStyle = 0x7f010031;
        public static int initialActivityCount = 0x7f010066;
        public static int isDrawingListUnderStickyHeader = 0x7f010089;
        public static int isLightTheme = 0x7f010055;
        public static int is_cropped = 0x7f010080;
        public static int itemPadding = 0x7f010033;
        public static int knob_background = 0x7f010084;
        public static int label = 0x7f010083;
        public static int layout = 0x7f010087;
        public static int listChoiceBackgroundIndicator = 0x7f010048;
        public static int listPopupWindowStyle = 0x7f01001e;
        public static int listPreferredItemHeight = 0x7f010018;
        public static int listPreferredItemHeightLarge = 0x7f01001a;
        public static int listPreferredItemHeightSmall = 0x7f010019;
        public static int listPreferredItemPaddingLeft = 0x7f01001b;
        public static int listPreferredItemPaddingRight = 0x7f01001c;
        public static int login_text = 0x7f01007d;
        public static int logo = 0x7f010029;
        public static int logout_text = 0x7f01007e;
        public static int mediaRouteButtonStyle = 0x7f01006b;
        public static int mediaRouteConnectingDrawable = 0x7f01006d;
        public static int mediaRouteOffDrawable = 0x7f01006c;
        public static int mediaRouteOnDrawable = 0x7f01006e;
        public static int minTextSize = 0x7f010091;
        public static int multi_select = 0x7f010076;
        public static int navigationMode = 0x7f010023;
        public static int orientation = 0x7f010086;
        public static int overlay = 0x7f010090;
        public static int paddingEnd = 0x7f010035;
        public static int paddingStart = 0x7f010034;
        public static int panelHeight = 0x7f01008a;
        public static int panelMenuListTheme = 0x7f010047;
        public static int panelMenuListWidth = 0x7f010046;
        public static int paralaxOffset = 0x7f01008c;
        public static int popupMenuStyle = 0x7f010045;
        public static int popupPromptView = 0x7f01004f;
        public static int precision = 0x7f010092;
        public static int preset_size = 0x7f01007f;
        public static int progressBarPadding = 0x7f010032;
        public static int progressBarStyle = 0x7f010030;
        public static int prompt = 0x7f01004d;
        public static int queryHint = 0x7f010057;
        public static int radius_in_meters = 0x7f010077;
        public static int results_limit = 0x7f010078;
        public static int searchDropdownBackground = 0x7f010058;
        public static int searchResultListItemHeight = 0x7f010061;
        public static int searchViewAutoCompleteTextView = 0x7f010065;
        public static int searchViewCloseIcon = 0x7f010059;
        public static int searchViewEditQuery = 0x7f01005d;
        public static int searchViewEditQueryBackground = 0x7f01005e;
        public static int searchViewGoIcon = 0x7f01005a;
        public static int searchViewSearchIcon = 0x7f01005b;
        public static int searchViewTextField = 0x7f01005f;
        public static int searchViewTextFieldRight = 0x7f010060;
        public static int searchViewVoiceIcon = 0x7f01005c;
        public static int search_text = 0x7f010079;
        public static int selectableItemBackground = 0x7f010015;
        public static int shadowHeight = 0x7f01008b;
        public static int showAsAction = 0x7f010049;
        public static int showDividers = 0x7f010051;
        public static int show_pictures = 0x7f01006f;
        public static int show_search_box = 0x7f01007a;
        public static int show_title_bar = 0x7f010071;
        public static int sizeToFit = 0x7f010093;
        public static int spinnerDropDownItemStyle = 0x7f010054;
        public static int spinnerMode = 0x7f01004e;
        public static int spinnerStyle = 0x7f010053;
        public static int subtitle = 0x7f010025;
        public static int subtitleTextStyle = 0x7f010027;
        public static int switchStyle = 0x7f010082;
        public static int textAllCaps = 0x7f010069;
        public static int textAppearanceLargePopupMenu = 0x7f010010;
        public static int textAppearanceListItem = 0x7f01001f;
        public static int textAppearanceListItemSmall = 0x7f010020;
        public static int textAppearanceSearchResultSubtitle = 0x7f010063;
        public static int textAppearanceSearchResultTitle = 0x7f010062;
        public static int textAppearanceSmallPopupMenu = 0x7f010011;
        public static int textColorSearchUrl = 0x7f010064;
        public static int title = 0x7f010021;
        public static int titleTextStyle = 0x7f010026;
        public static int title_bar_background = 0x7f010074;
        public static int title_text = 0x7f010072;
        public static int windowActionBar = 0x7f010000;
        public static int windowActionBarOverlay = 0x7f010001;
        public static int windowSplitActionBar = 0x7f010002;

        public attr()
        {
        }
    }

    public static final class anim
    {

        public static int abc_fade_in = 0x7f050000;
        public static int abc_fade_out = 0x7f050001;
        public static int abc_slide_in_bottom = 0x7f050002;
        public static int abc_slide_in_top = 0x7f050003;
        public static int abc_slide_out_bottom = 0x7f050004;
        public static int abc_slide_out_top = 0x7f050005;
        public static int player_out = 0x7f050006;
        public static int slide_in_right = 0x7f050007;
        public static int slide_out_left = 0x7f050008;
        public static int slide_out_right = 0x7f050009;

        public anim()
        {
        }
    }

}
