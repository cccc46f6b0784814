/*
 * Shows a column of check buttons, one per option its data source reports, and writes each toggle
 * back to that source. setDataSource calls validate, which removes the old buttons, builds new
 * ones 18 pixels apart and resizes the list to fit. Each button targets the list with the command
 * stateChanged, and performCommand finds that button's index and passes its new state to the
 * source.
 */
package intuitive.optit;

import netscape.application.Button;
import netscape.application.Target;
import netscape.application.View;

public class OptionList
	extends View
	implements Target
{
	OptionListDataSource source;
	Button[] options;
	
	static final int OPTION_HEIGHT = 18;
	
	public OptionList()
	{
		super(0, 0, 0, 0);
	}
	
	public void setDataSource(OptionListDataSource newSource)
	{
		source = newSource;
		
		// Rebuild full structure:
		validate();
	}
	
	public OptionListDataSource dataSource()
	{
		return source;
	}
	
	protected Button createButton(String title, boolean state)
	{
		Button button = Button.createCheckButton(0, 0, 0, 0);
		button.setTitle(title);
		button.setState(state);
		button.setTarget(this);
		button.setCommand("stateChanged");
		
		return button;
	}
	
	public void validate()
	{
		if(options != null)
		{
			for(int index = 0; index < options.length; index++)
				options[index].removeFromSuperview();
		}
		
		int count = source.optionCount(this);
		
		options = new Button[count];
		int x = 2, y = 0;
		
		for(int index = 0; index < options.length; index++)
		{
			Button button
				= createButton(
					source.optionNameAtIndex(this, index),
						source.optionStateAtIndex(this, index));
			
			options[index] = button;
			addSubview(button);
			
			// Buttons are sized only when the list already has a superview; otherwise they keep
			// zero bounds until validate runs again. Height grows by 18 per option, so three
			// options give 54.
			if(superview() != null)
				button.setBounds(x, y,
					superview().width() - x,
					OPTION_HEIGHT);
			y += OPTION_HEIGHT;
		}
		
		// Resize ourselves to fit all buttons:
		if(superview() != null)
			setBounds(0, 0, superview().width(), y);
		else
			setBounds(0, 0, width(), y);
		setDirty(true);
	}
	
	public void performCommand(String command, Object argument)
	{
		// The argument is the button that sent the command; comparing by identity finds its index.
		for(int index = 0; index < options.length; index++)
			if((Button) argument == options[index])
				source.setOptionStateAtIndex(this, index,
					options[index].state());
	}
}
