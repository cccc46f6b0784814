/*
 * Joins the text and action helper contracts into one helper type.
 */
package intuitive.optit.wizard;

public interface TextActionHelper
  extends TextHelper, ActionHelper
{

}
