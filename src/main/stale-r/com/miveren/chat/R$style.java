/*
 * Gives each style and theme resource name a fixed int identifier through public static final
 * fields, read through the class without an instance. Every field is initialised with a literal
 * and is therefore a compile-time constant, so callers compiled against it keep their own copy of
 * each number and see a change here only after recompiling. The 151 values run from 2131492864 to
 * 2131493014 in numeric blocks: non-Base widget and text-appearance styles lowest, then their Base
 * forms, then the Theme_ entries, then twelve names such as AppTheme and MyActionBar at the top.
 */
package com.miveren.chat;

/**
 * Within a pair the Base-named entry lies in the higher block: Widget_AppCompat_ActionBar is
 * 2131492864 while Widget_AppCompat_Base_ActionBar is 2131492922, and
 * TextAppearance_AppCompat_Widget_ActionMode_Title is 2131492893 against 2131492944 for its Base
 * form.
 */
public final class R$style {
    /**
     * The twelve values 2131493003 to 2131493014 form the top block; AppBaseTheme opens it at
     * 2131493003 and My_ActionBar_TabBar closes it at 2131493014, with its members spread through
     * the alphabetical list, Theme_FullscreeTransperent at 2131493009 among them.
     */
    public static final int AppBaseTheme = 2131493003;
    public static final int AppTheme = 2131493004;
    public static final int ButtonBar = 2131493006;
    public static final int ButtonBarButton = 2131493007;
    public static final int CustomActionBarTheme = 2131493011;
    public static final int CustomDialog = 2131493008;
    public static final int FullscreenActionBarStyle = 2131493010;
    public static final int FullscreenTheme = 2131493005;
    public static final int MyActionBar = 2131493012;
    public static final int MyActionButtonOverflow = 2131493013;
    /**
     * Dotted style names appear here with underscores, so a field name alone cannot show whether
     * an underscore stood for a dot or was part of the name, as with My_ActionBar_TabBar.
     */
    public static final int My_ActionBar_TabBar = 2131493014;
    public static final int TextAppearance_AppCompat_Base_CompactMenu_Dialog = 2131492963;
    public static final int TextAppearance_AppCompat_Base_SearchResult = 2131492973;
    /**
     * Numbers and alphabet disagree within a family: this Subtitle field is listed first, but its
     * value 2131492975 is one above the Title value 2131492974 on the next line.
     */
    public static final int TextAppearance_AppCompat_Base_SearchResult_Subtitle = 2131492975;
    public static final int TextAppearance_AppCompat_Base_SearchResult_Title = 2131492974;
    public static final int TextAppearance_AppCompat_Base_Widget_PopupMenu_Large = 2131492969;
    public static final int TextAppearance_AppCompat_Base_Widget_PopupMenu_Small = 2131492970;
    public static final int TextAppearance_AppCompat_Light_Base_SearchResult = 2131492976;
    public static final int TextAppearance_AppCompat_Light_Base_SearchResult_Subtitle = 2131492978;
    public static final int TextAppearance_AppCompat_Light_Base_SearchResult_Title = 2131492977;
    public static final int TextAppearance_AppCompat_Light_Base_Widget_PopupMenu_Large = 2131492971;
    public static final int TextAppearance_AppCompat_Light_Base_Widget_PopupMenu_Small = 2131492972;
    public static final int TextAppearance_AppCompat_Light_SearchResult_Subtitle = 2131492917;
    public static final int TextAppearance_AppCompat_Light_SearchResult_Title = 2131492916;
    public static final int TextAppearance_AppCompat_Light_Widget_PopupMenu_Large = 2131492912;
    public static final int TextAppearance_AppCompat_Light_Widget_PopupMenu_Small = 2131492913;
    public static final int TextAppearance_AppCompat_SearchResult_Subtitle = 2131492915;
    public static final int TextAppearance_AppCompat_SearchResult_Title = 2131492914;
    public static final int TextAppearance_AppCompat_Widget_ActionBar_Menu = 2131492890;
    /**
     * The four ActionBar title and subtitle appearances take 2131492869 to 2131492872 in the order
     * Title, Subtitle, Title_Inverse, Subtitle_Inverse, which differs from the alphabetical order
     * of these lines.
     */
    public static final int TextAppearance_AppCompat_Widget_ActionBar_Subtitle = 2131492870;
    public static final int TextAppearance_AppCompat_Widget_ActionBar_Subtitle_Inverse = 2131492872;
    public static final int TextAppearance_AppCompat_Widget_ActionBar_Title = 2131492869;
    public static final int TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse = 2131492871;
    public static final int TextAppearance_AppCompat_Widget_ActionMode_Subtitle = 2131492894;
    public static final int TextAppearance_AppCompat_Widget_ActionMode_Subtitle_Inverse = 2131492896;
    public static final int TextAppearance_AppCompat_Widget_ActionMode_Title = 2131492893;
    public static final int TextAppearance_AppCompat_Widget_ActionMode_Title_Inverse = 2131492895;
    /**
     * The Base ActionBar text appearances start at 2131492948 with Menu, then Title 2131492949,
     * Subtitle 2131492950, and their Inverse forms at 2131492951 and 2131492952.
     */
    public static final int TextAppearance_AppCompat_Widget_Base_ActionBar_Menu = 2131492948;
    public static final int TextAppearance_AppCompat_Widget_Base_ActionBar_Subtitle = 2131492950;
    public static final int TextAppearance_AppCompat_Widget_Base_ActionBar_Subtitle_Inverse = 2131492952;
    public static final int TextAppearance_AppCompat_Widget_Base_ActionBar_Title = 2131492949;
    public static final int TextAppearance_AppCompat_Widget_Base_ActionBar_Title_Inverse = 2131492951;
    public static final int TextAppearance_AppCompat_Widget_Base_ActionMode_Subtitle = 2131492945;
    public static final int TextAppearance_AppCompat_Widget_Base_ActionMode_Subtitle_Inverse = 2131492947;
    public static final int TextAppearance_AppCompat_Widget_Base_ActionMode_Title = 2131492944;
    public static final int TextAppearance_AppCompat_Widget_Base_ActionMode_Title_Inverse = 2131492946;
    public static final int TextAppearance_AppCompat_Widget_Base_DropDownItem = 2131492961;
    public static final int TextAppearance_AppCompat_Widget_DropDownItem = 2131492897;
    public static final int TextAppearance_AppCompat_Widget_PopupMenu_Large = 2131492910;
    public static final int TextAppearance_AppCompat_Widget_PopupMenu_Small = 2131492911;
    public static final int TextAppearance_Widget_AppCompat_Base_ExpandedMenu_Item = 2131492962;
    public static final int TextAppearance_Widget_AppCompat_ExpandedMenu_Item = 2131492904;
    /**
     * Theme_AppCompat at 2131492983 is the lowest of the theme block, which runs to
     * Theme_Base_AppCompat_Light_DialogWhenLarge_Base at 2131493002, just beneath AppBaseTheme.
     */
    public static final int Theme_AppCompat = 2131492983;
    public static final int Theme_AppCompat_Base_CompactMenu = 2131492995;
    public static final int Theme_AppCompat_Base_CompactMenu_Dialog = 2131492996;
    public static final int Theme_AppCompat_CompactMenu = 2131492988;
    public static final int Theme_AppCompat_CompactMenu_Dialog = 2131492989;
    public static final int Theme_AppCompat_DialogWhenLarge = 2131492986;
    public static final int Theme_AppCompat_Light = 2131492984;
    public static final int Theme_AppCompat_Light_DarkActionBar = 2131492985;
    public static final int Theme_AppCompat_Light_DialogWhenLarge = 2131492987;
    /**
     * Theme_Base 2131492990 and Theme_Base_Light 2131492991 lie between the non-Base themes, which
     * end with Theme_AppCompat_CompactMenu_Dialog at 2131492989, and the Theme_Base_AppCompat
     * entries starting at 2131492992.
     */
    public static final int Theme_Base = 2131492990;
    public static final int Theme_Base_AppCompat = 2131492992;
    public static final int Theme_Base_AppCompat_DialogWhenLarge = 2131492997;
    /**
     * Here _Base is a suffix after DialogWhenLarge, and its value 2131493001 sits above the
     * unsuffixed Theme_Base_AppCompat_DialogWhenLarge at 2131492997, the same low-then-high
     * pattern the Base prefix follows elsewhere.
     */
    public static final int Theme_Base_AppCompat_DialogWhenLarge_Base = 2131493001;
    public static final int Theme_Base_AppCompat_Dialog_FixedSize = 2131492999;
    public static final int Theme_Base_AppCompat_Dialog_Light_FixedSize = 2131493000;
    public static final int Theme_Base_AppCompat_Light = 2131492993;
    public static final int Theme_Base_AppCompat_Light_DarkActionBar = 2131492994;
    public static final int Theme_Base_AppCompat_Light_DialogWhenLarge = 2131492998;
    public static final int Theme_Base_AppCompat_Light_DialogWhenLarge_Base = 2131493002;
    public static final int Theme_Base_Light = 2131492991;
    /**
     * Theme_FullscreeTransperent shares the Theme_ prefix but takes 2131493009 from the top block,
     * so the prefix alone does not place a field in the theme range.
     */
    public static final int Theme_FullscreeTransperent = 2131493009;
    /**
     * Widget_AppCompat_ActionBar holds 2131492864, the smallest value in the class;
     * Light_ActionBar follows at 2131492865 and Solid at 2131492866, so Light and plain variants
     * interleave instead of forming separate runs.
     */
    public static final int Widget_AppCompat_ActionBar = 2131492864;
    public static final int Widget_AppCompat_ActionBar_Solid = 2131492866;
    public static final int Widget_AppCompat_ActionBar_TabBar = 2131492881;
    public static final int Widget_AppCompat_ActionBar_TabText = 2131492887;
    public static final int Widget_AppCompat_ActionBar_TabView = 2131492884;
    public static final int Widget_AppCompat_ActionButton = 2131492875;
    public static final int Widget_AppCompat_ActionButton_CloseMode = 2131492877;
    public static final int Widget_AppCompat_ActionButton_Overflow = 2131492879;
    public static final int Widget_AppCompat_ActionMode = 2131492891;
    public static final int Widget_AppCompat_ActivityChooserView = 2131492920;
    public static final int Widget_AppCompat_AutoCompleteTextView = 2131492918;
    /**
     * The Base widget block begins here at 2131492922, one above the last non-Base value,
     * 2131492921, held by Widget_AppCompat_Light_ActivityChooserView.
     */
    public static final int Widget_AppCompat_Base_ActionBar = 2131492922;
    public static final int Widget_AppCompat_Base_ActionBar_Solid = 2131492924;
    public static final int Widget_AppCompat_Base_ActionBar_TabBar = 2131492933;
    public static final int Widget_AppCompat_Base_ActionBar_TabText = 2131492939;
    public static final int Widget_AppCompat_Base_ActionBar_TabView = 2131492936;
    public static final int Widget_AppCompat_Base_ActionButton = 2131492927;
    public static final int Widget_AppCompat_Base_ActionButton_CloseMode = 2131492929;
    public static final int Widget_AppCompat_Base_ActionButton_Overflow = 2131492931;
    public static final int Widget_AppCompat_Base_ActionMode = 2131492942;
    /**
     * Widget_AppCompat_Base_ActivityChooserView at 2131492981 and its Light form at 2131492982
     * close the Base block, directly before Theme_AppCompat at 2131492983.
     */
    public static final int Widget_AppCompat_Base_ActivityChooserView = 2131492981;
    public static final int Widget_AppCompat_Base_AutoCompleteTextView = 2131492979;
    public static final int Widget_AppCompat_Base_DropDownItem_Spinner = 2131492957;
    public static final int Widget_AppCompat_Base_ListPopupWindow = 2131492965;
    public static final int Widget_AppCompat_Base_ListView_DropDown = 2131492959;
    public static final int Widget_AppCompat_Base_ListView_Menu = 2131492964;
    public static final int Widget_AppCompat_Base_PopupMenu = 2131492967;
    public static final int Widget_AppCompat_Base_ProgressBar = 2131492954;
    public static final int Widget_AppCompat_Base_ProgressBar_Horizontal = 2131492953;
    public static final int Widget_AppCompat_Base_Spinner = 2131492955;
    public static final int Widget_AppCompat_DropDownItem_Spinner = 2131492900;
    public static final int Widget_AppCompat_Light_ActionBar = 2131492865;
    public static final int Widget_AppCompat_Light_ActionBar_Solid = 2131492867;
    /**
     * Inverse variants here sit one above their plain Light form: Light_ActionBar_Solid is
     * 2131492867 and this one 2131492868, as with TabBar at 2131492882 and TabBar_Inverse at
     * 2131492883.
     */
    public static final int Widget_AppCompat_Light_ActionBar_Solid_Inverse = 2131492868;
    public static final int Widget_AppCompat_Light_ActionBar_TabBar = 2131492882;
    public static final int Widget_AppCompat_Light_ActionBar_TabBar_Inverse = 2131492883;
    public static final int Widget_AppCompat_Light_ActionBar_TabText = 2131492888;
    public static final int Widget_AppCompat_Light_ActionBar_TabText_Inverse = 2131492889;
    public static final int Widget_AppCompat_Light_ActionBar_TabView = 2131492885;
    public static final int Widget_AppCompat_Light_ActionBar_TabView_Inverse = 2131492886;
    public static final int Widget_AppCompat_Light_ActionButton = 2131492876;
    public static final int Widget_AppCompat_Light_ActionButton_CloseMode = 2131492878;
    public static final int Widget_AppCompat_Light_ActionButton_Overflow = 2131492880;
    public static final int Widget_AppCompat_Light_ActionMode_Inverse = 2131492892;
    public static final int Widget_AppCompat_Light_ActivityChooserView = 2131492921;
    public static final int Widget_AppCompat_Light_AutoCompleteTextView = 2131492919;
    public static final int Widget_AppCompat_Light_Base_ActionBar = 2131492923;
    public static final int Widget_AppCompat_Light_Base_ActionBar_Solid = 2131492925;
    public static final int Widget_AppCompat_Light_Base_ActionBar_Solid_Inverse = 2131492926;
    public static final int Widget_AppCompat_Light_Base_ActionBar_TabBar = 2131492934;
    public static final int Widget_AppCompat_Light_Base_ActionBar_TabBar_Inverse = 2131492935;
    public static final int Widget_AppCompat_Light_Base_ActionBar_TabText = 2131492940;
    public static final int Widget_AppCompat_Light_Base_ActionBar_TabText_Inverse = 2131492941;
    public static final int Widget_AppCompat_Light_Base_ActionBar_TabView = 2131492937;
    public static final int Widget_AppCompat_Light_Base_ActionBar_TabView_Inverse = 2131492938;
    public static final int Widget_AppCompat_Light_Base_ActionButton = 2131492928;
    public static final int Widget_AppCompat_Light_Base_ActionButton_CloseMode = 2131492930;
    public static final int Widget_AppCompat_Light_Base_ActionButton_Overflow = 2131492932;
    public static final int Widget_AppCompat_Light_Base_ActionMode_Inverse = 2131492943;
    public static final int Widget_AppCompat_Light_Base_ActivityChooserView = 2131492982;
    public static final int Widget_AppCompat_Light_Base_AutoCompleteTextView = 2131492980;
    public static final int Widget_AppCompat_Light_Base_DropDownItem_Spinner = 2131492958;
    public static final int Widget_AppCompat_Light_Base_ListPopupWindow = 2131492966;
    public static final int Widget_AppCompat_Light_Base_ListView_DropDown = 2131492960;
    public static final int Widget_AppCompat_Light_Base_PopupMenu = 2131492968;
    public static final int Widget_AppCompat_Light_Base_Spinner = 2131492956;
    public static final int Widget_AppCompat_Light_DropDownItem_Spinner = 2131492901;
    public static final int Widget_AppCompat_Light_ListPopupWindow = 2131492906;
    public static final int Widget_AppCompat_Light_ListView_DropDown = 2131492903;
    public static final int Widget_AppCompat_Light_PopupMenu = 2131492908;
    public static final int Widget_AppCompat_Light_Spinner_DropDown_ActionBar = 2131492899;
    public static final int Widget_AppCompat_ListPopupWindow = 2131492905;
    public static final int Widget_AppCompat_ListView_DropDown = 2131492902;
    public static final int Widget_AppCompat_ListView_Menu = 2131492909;
    public static final int Widget_AppCompat_PopupMenu = 2131492907;
    /**
     * ProgressBar is 2131492874 and ProgressBar_Horizontal 2131492873, so the longer name listed
     * second has the smaller value; the Base pair at 2131492954 and 2131492953 repeats this.
     */
    public static final int Widget_AppCompat_ProgressBar = 2131492874;
    public static final int Widget_AppCompat_ProgressBar_Horizontal = 2131492873;
    public static final int Widget_AppCompat_Spinner_DropDown_ActionBar = 2131492898;

    /**
     * A public no-argument constructor allows instances, but they hold no state; all 151 fields
     * are static and read the same through an instance or through the class.
     */
    public R$style() {
    }
}
