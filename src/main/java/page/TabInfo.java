package page;

/** One category tab of MainActivity's pager. */
public class TabInfo {
    public int categoryId;
}
