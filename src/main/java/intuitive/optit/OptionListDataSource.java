/*
 * Callbacks through which OptionList reads option count, names and states by index, and reports
 * toggles back.
 */
package intuitive.optit;

public interface OptionListDataSource
{
	public int optionCount(OptionList list);
	public String optionNameAtIndex(OptionList list, int index);
	public boolean optionStateAtIndex(OptionList list, int index);
	public void setOptionStateAtIndex(OptionList list, int index, boolean newState);
}
