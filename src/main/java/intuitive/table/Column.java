package intuitive.table;

import netscape.application.Button;

/**
 * Full width is leftMargin + interiorWidth + rightMargin; the defaults give 2 + 100 + 2 = 104.
 */
public class Column {
	
	// Some identifying token for this column
	Object identifier;

	// Column header title
	String title;

	// The cell renderer associated with the column, or null
	Renderer renderer;
	
	// The editor associated with this column, or null
	Editor editor;
	
	// Width of the column, in pixels, minus margins
	int interiorWidth;
	int minInteriorWidth;

	// The margins
	int leftMargin;
	int rightMargin;
	
	// May this column be resized?
	boolean isResizable = true;
	
	// The button associated with this column, if any
	Button headerButton;
	
	/* Constructors */
	public Column(Object identifier) {
		this(identifier, (Renderer)null);
		}
		
	public Column(Object identifier, boolean isResizable) {
		this(identifier, (Renderer)null, isResizable);
		}
		
	public Column(Object identifier, Renderer renderer) {
		this.identifier = identifier;
		this.renderer = renderer;
		interiorWidth = 100;
		minInteriorWidth = 50;
		rightMargin = 2;
		leftMargin = 2;
		}
		
	/**
	 * The resizable flag is applied after the delegated constructor sets the defaults.
	 */
	public Column(Object identifier, Renderer renderer, boolean isResizable) {
		this(identifier, renderer);
		setResizable(isResizable);
		}
		
	/* Attributes */
	public void setEditor(Editor editor) {
		this.editor = editor;
		}

	public Editor editor() {
		return editor;
		}

	public void setHeaderButton(Button headerButton) {
		this.headerButton = headerButton;
		}

	public Button getHeaderButton() {
		return headerButton;
		}

	public void setIdentifier(Object identifier) {
		this.identifier = identifier;
		}

	public Object identifier() {
		return identifier;
		}
		
	public void setTitle(String title) {
		this.title = title;
		}
		
	/**
	 * Falls back to the identifier's string form, which is "null" if both are null.
	 */
	public String title() {
		if (title != null)
			return title;
		else
			return String.valueOf(identifier);
		}
		
	public void setInterorWidth(int interiorWidth) {
		this.interiorWidth = interiorWidth;
		}
		
	public void setMinInteriorWidth(int minInteriorWidth) {
		this.minInteriorWidth = minInteriorWidth;
		}

		/**
		 * A non-resizable column reports its current width as its minimum, so a resize cannot
		 * shrink it.
		 */
		public int getMinWidth() {
		if (isResizable)
			return leftMargin + minInteriorWidth + rightMargin;
		else
			return getWidth();
		}
		
	/**
	 * Margins are subtracted at call time, so set them first: a minimum of 60 with margins 2 and 2
	 * stores 56.
	 */
	public void setMinWidth(int minWidth) {
		setMinInteriorWidth(minWidth - (leftMargin + rightMargin));
		}

	public int getWidth() {
		return leftMargin + interiorWidth + rightMargin;
		}
		
	/**
	 * Does not enforce the minimum width; callers clamp it themselves.
	 */
	public void setWidth(int width) {
		setInterorWidth(width - (leftMargin + rightMargin));
		}
		
	public int interiorWidth() {
		return interiorWidth;
		}

	public void setLeftMargin(int leftMargin) {
		this.leftMargin = leftMargin;
		}
		
	public int leftMargin() {
		return leftMargin;
		}
		
	public void setRightMargin(int rightMargin) {
		this.rightMargin = rightMargin;
		}
		
	public int rightMargin() {
		return rightMargin;
		}

    public boolean isResizable() {
		return isResizable;
		}

    // May this column be resized?
    public void setResizable(boolean isResizable) {
		this.isResizable = isResizable;
		}
		
	public Renderer renderer() {
		return renderer;
		}

	}	// End of Class Column
