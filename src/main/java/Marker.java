/**
 * A course object read by loadCourse: a banana, cup, warp or prop at (x, y), drawn at drawY, the
 * y raised by the height of its tile. kind is the cup or prop type, or a warp's destination.
 */
public final class Marker
{
	public int x;
	public int y;
	public int drawY;
	public int kind;
}
