/*
 * Draws a sliding, scrolling menu frame made of a top image, one center image per row and a bottom
 * image, with shadowed title and footer text in the lower corners, an optional pointer and arrows.
 * setItems must run before handleCommands or paint, because both read the items and the layout it
 * computes. handleCommands is a three-phase state machine: phase 0 slides the menu in along
 * menuOffsets, phase 2 reads buttons and stores a result, and phase 1 slides the menu back out and
 * only then returns that result. Callers therefore poll it every frame until it returns something
 * other than -1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuList 
{
	// items
    private String[] items;
    private String title, footer;
    /**
     * items_length is how many entries of items are in use, and display_length is how many item
     * rows are visible at once.
     */
    private int items_length;
	private int display_length;
	private int startX;
    public int startY;
    
	private int width;
    private int height;
    
    /**
     * Index of the item shown in the first item row. Cursor moves shift it so that selected_item
     * stays inside the visible window.
     */
    private int start_display;
    public int selected_item;

	/**
	 * Number of blank frame rows drawn above the items; item text starts after them.
	 */
	private int heading_length;
    public int itemHeight;
    public int menuWidth;
    public int menuHeight;
    public int imageArrowWidth; 
    public int imageArrowHeight;
    /**
     * Lowest index the cursor can reach. setItems makes it 1 when force is set, so item 0 cannot
     * be reached by moving the cursor.
     */
    public int firstSelectable;
    
	public Image topImage, centerImage, bottomImage, pointerImage;
    private Image imageArrow;
    
    private boolean cursorMode;
    private boolean bottomOption;
    private boolean title_option;
    private boolean footer_option;
    
    /**
     * Bit mask: 1 up, 2 down, 4 left, 8 right. Each bit draws that arrow in paint and enables one
     * button result in handleCommands.
     */
    private int direction;

	//animation states
    private MiniGolfGame baseScreen;
    private int animationPhase;
    /**
     * Index into menuOffsets scaled by 1024.
     */
    private int animationFrame;
    /**
     * Chosen in phase 2 and returned only once the phase 1 slide-out finishes.
     */
    private int result;

	// anim picker values
    private static final int[] menuOffsets = { 248, 120, 56, 24, 8, 0, 
											  -4, -6, -8, -6, -4, 0 };

    /**
     * Item indexes that button 1 cannot choose and that paint greys out. setItems clears it, so it
     * must be set again after each setItems call.
     */
    public byte[] disabled = null;
    
	// constructor - creates a menu
    public MenuList(MiniGolfGame parent, Image arrows, String titleText, String footerText )
    {
        items = null;
        clearImages();
        
        baseScreen = parent;
        width = GameCanvas.screenWidth;
        height = GameCanvas.screenHeight;
        
        title = titleText;
        footer = footerText;
		
        imageArrow = arrows;
        // The arrow image holds four equal frames side by side, selected by the arrow argument
        // of drawArrow: 0 up, 1 down, 2 left, 3 right.
        imageArrowWidth = imageArrow.getWidth() / 4;
        imageArrowHeight = imageArrow.getHeight();

        topImage = GameCanvas.loadImage( "/canvas_top.png" );
        centerImage = GameCanvas.loadImage( "/canvas_center.png" );
        bottomImage = GameCanvas.loadImage( "/canvas_bottom.png" );
		pointerImage = GameCanvas.loadImage( "/pointer.png" );
        
        // The top image's height is also used for the bottom image when the frame height is worked
        // out.
        menuWidth = topImage.getWidth();
        menuHeight = topImage.getHeight();
        itemHeight = centerImage.getHeight();
    }
    
    
	// setup position of menu
    public final void resize()
    {
        width = GameCanvas.screenWidth;
        height = GameCanvas.screenHeight;
    }

	// change menu strings
	public final void setLabels( String title, String footer )
    {
        this.title = title;
        this.footer = footer;
    }
    
	// clear menu images
	private void clearImages()
    {
        items = null;
        topImage = null;
        centerImage = null;
        bottomImage = null;
		pointerImage = null;
    }
    

	// set menu item values
    public final void setItems( String[] items_, int items_len, int display_len, 
								boolean cursor, int arrows_, boolean force, 
								int heading_len, boolean bottom_o, 
								boolean title_o, boolean footer_o )
    {
        items = null;
        disabled = null;
        
        items = items_;
        items_length = items_len;
        display_length = display_len;
        selected_item = 0;
        start_display = 0;
        cursorMode = cursor;
        direction = arrows_;
        firstSelectable = 0;
        bottomOption = bottom_o;
        title_option = title_o;
        footer_option = footer_o;
        
        // With force, the cursor starts on item 1 and cannot move back up to item 0.
        if( force )
        {
            selected_item = 1;
            firstSelectable = 1;
        }
        
        heading_length = heading_len;
        
        startX = ( width - menuWidth ) / 2;
        // Centers the frame vertically. For height 208, 4 visible rows, 1 heading row, itemHeight
        // 16 and menuHeight 20, the frame is 5 * 16 + 2 * 20 = 120 pixels tall and startY is (208
        // - 120) / 2 = 44.
        startY = ( height - ( ( ( display_length + heading_length ) * itemHeight ) + ( menuHeight * 2 ) ) ) / 2;
        
        // Resetting to phase 0 makes every new item set slide in again.
        animationFrame = 0;
        animationPhase = 0;
    }
    
	// set menu cursor
	public final void setCursor( int cur )
    {
        selected_item = cur;
        
        // Centers the cursor in the window, then clamps to the list ends. With 10 items, 4 rows
        // and cur 9, start_display is 9 - 2 = 7; since 7 + 4 > 10, it becomes 6.
        start_display = selected_item - ( display_length / 2 );
        
        if( start_display < 0 )
            start_display = 0;
        else if( ( start_display + display_length ) > items_length )
            start_display = items_length - display_length;
    }
    
	// handles update of menu owning screen
    public final int handleCommands( int dT, int buttons )
    {
        switch( animationPhase )
        {
            case 0: // Entering
                // animationFrame is fixed point. 11264 is 11 << 10, the last index of menuOffsets.
                animationFrame += dT * 25;
                
                if( animationFrame > 11264 ) // 11
                {
                    animationFrame = 11264;
                    // Phase 2 ends the slide-in: from here on buttons are read and paint no longer
                    // adds an offset.
                    animationPhase = 2;
                }
                
                return -1;
            case 1:
                // Runs the index back toward 0, so the menu slides out along the same offsets
                // before the result is released.
                animationFrame -= dT * 25;
                
                if( animationFrame < 0 )
                {
                    animationFrame = 0;
                    return result;
                }
                
                return -1;
        }
        
        // In cursor mode, button 16 moves up and 32 moves down, wrapping at both ends. Without
        // cursor mode, these buttons yield -5 and -6 below instead.
        if( cursorMode )
        {
            if( buttons == 16 )
            {
                if( selected_item > firstSelectable )
                {
                    selected_item--;
                    
                    if( selected_item < start_display )
                        start_display--;
                }
                else
                {
                    // Wrapping up from firstSelectable jumps to the last item and scrolls so that
                    // the last page fills the window.
                    selected_item = items_length - 1;
                    start_display = items_length - display_length;
                }
            }
            
            if( buttons == 32 )
            {
                if( selected_item < (items_length - 1) )
                {
					selected_item++;
					if( (selected_item - start_display) >= display_length)
						start_display++;
                }
                else
                {
                    selected_item = firstSelectable;
                    start_display = 0;
                }
            }
        }
        
        // result is cleared on every input frame. Any other value set below starts the slide-out
        // and comes back later from phase 1.
        result = -1;
        
        boolean selectable = true;
        
        // A selected index listed in disabled blocks only button 1; the other button results still
        // apply.
        if( disabled != null )
        {
            for( int k = 0; (k < disabled.length) && (selectable == true); k++ )
                if( selected_item == disabled[k] )
                    selectable = false;
        }
                
        // Buttons are compared by equality, so one call matches at most one case. Button 1 gives
        // the index (needs title_option), 2 gives -2 (needs footer_option), 4 gives -4 and 8 gives
        // -3.
        if( (buttons == 1) && (title_option == true) && (selectable == true) )
            result = selected_item;
        if( (buttons == 2) && (footer_option == true) )
            result = -2;
        // When bottomOption is set, side actions are blocked on the last item, matching the hidden
        // right arrow and the grey last row in paint.
        if( (buttons == 4) && ((direction & 8) > 0) && !((bottomOption == true) && (selected_item == (items_length - 1))) )
            result = -4;
        if( (buttons == 8) && ((direction & 4) > 0) && !((bottomOption == true) && (selected_item == (items_length - 1))) )
            result = -3;
        if( (buttons == 32) && ((direction & 2) > 0) && (cursorMode == false) )
            result = -6;
        if( (buttons == 16) && ((direction & 1) > 0) && (cursorMode == false) )
            result = -5;
        
        if( result != -1 )
            animationPhase = 1;
        
        // The input phase always returns -1, because the stored result is handed back by phase 1.
        return -1;
    }
    
    public final void paint( Graphics g )
    {
        if( topImage == null )
            return;
        
        int modX = startX;
        int modY = startY;
        
        int menu_draw_length = display_length + heading_length;
        
        int finalHeight = 0;
        
        // While sliding, the frame, items, pointer and arrows are shifted by menuOffsets. The
        // offset starts 248 pixels to the right, overshoots to -8 and settles at 0; the title and
        // footer do not move.
        if( animationPhase != 2 )
            modX += menuOffsets[animationFrame >> 10];
        
		// reset text color
        g.setColor( 0xFFFFFF );
        
		// make sure the text can be drawn
        g.setClip( 0, 0, width, height );
		
        if( title_option == true)
        {
			//draw title text if present
            g.setColor( 0xccccCC );
            // Each label is drawn twice, grey one pixel down and right and then black on top, to
            // give a shadow.
            g.drawString( title, 3, (height - 2) + 1, 
							Graphics.LEFT | Graphics.BOTTOM );
            
            g.setColor( 0 );
            g.drawString( title, 2, (height - 2), 
							Graphics.LEFT | Graphics.BOTTOM );
        }
        
        if( footer_option == true)
        {
			//draw footer text if present
            g.setColor( 0xccccCC );
            g.drawString( footer, (width - 2) + 1, (height - 2) + 1, 
							Graphics.RIGHT | Graphics.BOTTOM );
            
            g.setColor( 0 );
            g.drawString( footer, (width - 2), (height - 2), Graphics.RIGHT | Graphics.BOTTOM );
        }
        
		// set text color
        g.setColor( 0xffffff );

		// draw menu top
        g.drawImage( topImage, modX, modY, Graphics.LEFT | Graphics.TOP );
        
        modY += menuHeight;
        
		// draw menu center
        for( int i = 0; i < menu_draw_length; i++ )
        {
            g.drawImage( centerImage, modX, modY, Graphics.LEFT | Graphics.TOP );
            modY += itemHeight;
        }
        
		// draw menu bottom
        g.drawImage( bottomImage, modX, modY, Graphics.LEFT | Graphics.TOP );
        
		// draw menu options
        modY = startY + menuHeight;
        // Rows below heading_length stay blank. Row i shows item i + start_display -
        // heading_length, so with one heading row and start_display 2, row 1 shows item 2.
        for( int i = 0; i < menu_draw_length; i++ )
        {
            if( i >= heading_length )
            {
				// reset text color, so a greyed row before this one does not carry over
                g.setColor( 0xffffff );

				// set text color for back
                if( (bottomOption == true) && ((((i + start_display ) - heading_length) == (items_length - 1))) )
                    g.setColor( 0xcccccc );
				
				
                // Disabled items use the same grey as the back row.
                if( disabled != null )
                    for( int l = 0; l < disabled.length; l++ )
                        if( (i + start_display ) - heading_length == disabled[l] )
                            g.setColor( 0xcccccc );
                
				// render menu titles if present
                if( i < items.length )
                    if( items[(i + start_display ) - heading_length] != null )
                        g.drawString( items[(i + start_display ) - heading_length], ( modX + ( menuWidth >> 1 ) ), ( modY + 2 ), Graphics.HCENTER | Graphics.TOP );
            }
            
            modY += itemHeight;
        }
        // finalHeight is the top of the bottom image. It places the down arrow and the vertical
        // middle used by the side arrows.
        finalHeight = modY;
        
        // The pointer's y is startY plus a fixed 11 pixels plus the selected row's place in the
        // window, with heading rows counted.
        if( cursorMode == true )
            g.drawImage( pointerImage, modX + 2, ( startY + 11 ) + ( ( selected_item - start_display ) + heading_length ) * itemHeight, Graphics.LEFT | Graphics.TOP );
        
        // The owner's wave value pushes each arrow outward: up for the up arrow, down for the down
        // arrow, left and right for the side arrows.
        int wave = baseScreen.getWaveOffset();
        
        // The up arrow needs bit 1, plus either items scrolled off the top or a menu without a
        // cursor.
        if( ((start_display > 0) || (cursorMode == false)) && ((direction & 1) > 0) )
            drawArrow( g, 0, modX + ( ( menuWidth - imageArrowWidth ) / 2 ), startY + menuHeight - imageArrowHeight - wave, Graphics.LEFT | Graphics.TOP );
        
        // The down arrow needs bit 2, plus either items below the window or a menu without a
        // cursor.
        if( ((start_display + display_length) < items_length || (cursorMode == false)) && ((direction & 2) > 0) )
            drawArrow( g, 1, modX + ( ( menuWidth - imageArrowWidth ) / 2 ), finalHeight + wave, Graphics.LEFT | Graphics.TOP );

		// left arrow
        if( ((direction & 4) > 0) )
            drawArrow( g, 2, modX - ( imageArrowWidth / 2 ) - wave, startY + ( ( finalHeight - startY ) / 2 ), Graphics.LEFT | Graphics.TOP );

		// right arrow
        if( ((direction & 8) > 0) && !((bottomOption == true) && (selected_item == (items_length - 1))) )
            drawArrow( g, 3, ( modX - ( imageArrowWidth / 2 ) ) + menuWidth + wave, startY + ( ( finalHeight - startY ) / 2 ), Graphics.LEFT | Graphics.TOP );
        
        g.setClip( 0, 0, width, height );
    }
    
    
    /**
     * Draws only the title, footer and item text at the current slide offset, with no frame,
     * pointer or arrows. Unlike paint, it neither sets white nor greys disabled items. Item text
     * keeps whatever color g last held, which is black after a title or footer and grey after the
     * back row.
     */
    public final void paintLabels( Graphics g )
    {
        if( topImage == null )
            return;
        
        int modX = startX;
        int modY = 0;
        
        int menu_draw_length = display_length + heading_length;
        
        if( animationPhase != 2 )
            modX += menuOffsets[animationFrame >> 10];
        
        g.setClip( 0, 0, width, height );
        
        if( title_option == true)
        {
			//draw title text if present
            g.setColor( 0xccccCC );
            g.drawString( title, 3, (height - 2) + 1, Graphics.LEFT | Graphics.BOTTOM );
            
            g.setColor( 0 );
            g.drawString( title, 2, (height - 2), Graphics.LEFT | Graphics.BOTTOM );
        }
        
        if( footer_option == true)
        {
			//draw footer text if present
            g.setColor( 0xccccCC );
            g.drawString( footer, (width - 2) + 1, (height - 2) + 1, Graphics.RIGHT | Graphics.BOTTOM );
            
            g.setColor( 0 );
            g.drawString( footer, (width - 2), (height - 2), Graphics.RIGHT | Graphics.BOTTOM );
        }
        
		//draw menu items		
        modY = startY + menuHeight;
        for( int i = 0; i < menu_draw_length; i++ )
        {
            if( i >= heading_length )
            {
				// set text color for back
                if( (bottomOption == true) && ((((i + start_display ) - heading_length) == (items_length - 1))) )
                    g.setColor( 0xcccccc );
                
				// render menu titles if present
                if( i < items.length )
                    if( items[(i + start_display ) - heading_length] != null )
                        g.drawString( items[(i + start_display ) - heading_length], ( modX + ( menuWidth >> 1 ) ), ( modY + 2 ), Graphics.HCENTER | Graphics.TOP );
            }
            
            modY += itemHeight;
        }
    }
    
    /**
     * Horizontal center of the menu text, including the slide offset while the menu is entering or
     * leaving.
     */
    public final int getTextX()
    {
        if( animationPhase == 2 )
            return ( startX + ( menuWidth >> 1 ) );
        else
            return ( startX + ( menuWidth >> 1 ) + menuOffsets[animationFrame >> 10] );
    }
    
    /**
     * Clips to a single arrow frame and converts the anchor into a top-left point by hand, because
     * the whole strip is drawn at an offset. The caller's clip is saved first and restored
     * afterwards.
     */
    public final void drawArrow( Graphics g, int arrow, int x, int y, int anchor )
    {
        int[] clip = { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() };
        
        if( (anchor & Graphics.HCENTER) != 0 )
            x -= imageArrowWidth / 2;

        if( (anchor & Graphics.VCENTER) != 0 )
            y -= imageArrowHeight / 2;

        if( (anchor & Graphics.RIGHT) != 0 )
            x -= imageArrowWidth;

        if( (anchor & Graphics.BOTTOM) != 0 )
            y -= imageArrowHeight;
        
        g.setClip( x, y, imageArrowWidth, imageArrowHeight );
        // Shifting the strip left by arrow frame widths places the chosen frame inside the
        // clip.
        g.drawImage( imageArrow, x - ( imageArrowWidth * arrow ), y, Graphics.LEFT | Graphics.TOP );
        
        g.setClip( clip[0], clip[1], clip[2], clip[3] );
    }    
}
