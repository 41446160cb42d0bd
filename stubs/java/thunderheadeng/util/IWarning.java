/* Stand-in for the maker's thunderheadeng.util.IWarning: a warning that gives one text per info type (the columns
   of a WarningReport). */
package thunderheadeng.util;

public interface IWarning {
    String getInfo(int infoType);
}
