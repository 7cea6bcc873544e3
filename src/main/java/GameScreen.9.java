import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends FullCanvas implements Runnable, GameData
{
    private final boolean segmentsCross(long x1, long y1, long x2, long y2, long x3, long y3, long x4, long y4)
    {
        long _denom;
        // Split on the sign of _denom so that _a and _b must share its sign; integer division
        // rounds toward zero, so (_a + _b) / _denom >= 1 is then tested without sign errors.
        if((_denom = ((x3 - x1) * (y4 - y1) - (y3 - y1) * (x4 - x1))) < 0L)
        {
            long _a = ((y4 - y1) * (x2 - x1) - (x4 - x1) * (y2 - y1));
            long _b = ((x3 - x1) * (y2 - y1) - (y3 - y1) * (x2 - x1));                
            if (_a <= 0 && _b <= 0 && ((_a + _b) / _denom) >= 1)
                return true;
            else
                return false;
        } 
        else if( _denom > 0 )
        {
            long _a = ((y4 - y1) * (x2 - x1) - (x4 - x1) * (y2 - y1));
            long _b = ((x3 - x1) * (y2 - y1) - (y3 - y1) * (x2 - x1));                
            if (_a >= 0 && _b >= 0 && ((_a + _b) / _denom) >= 1)
                return true;
            else
                return false;        
        }
        else if ( ((x3 - x1) * (x4 - x1) + (y3 - y1) * (y4 - y1) > 0) && ((x3 - x2) * (x4 - x2) + (y3 - y2) * (y4 - y2) > 0) && ((x1 - x3) * (x2 - x3) + (y1 - y3) * (y2 - y3) > 0))
            return false;

        return true;
    }
    
    /**
     * Returns 0 for no contact, 1 or 2 for an edge, 3 to 6 for corner 0 to 3, and 7 from the final
     * test. Edge hits take precedence over corner hits.
     */
    private final int classifyHit(int cx, int cy, int cr, int rx, int ry, int rw, int rh)
    {
        if( !segmentsCross(cx - cr, cy - cr, cr * 2, cr * 2, rx, ry, rw, rh))
            return 0;

        // animFrames and animTimers are overwritten here as scratch corner coordinates, in the
        // order top-left, top-right, bottom-right, bottom-left.
        animFrames[0] = rx;
        animFrames[1] = rx + rw;
        animFrames[2] = rx + rw;
        animFrames[3] = rx;

        animTimers[0] = ry;
        animTimers[1] = ry;
        animTimers[2] = ry + rh;
        animTimers[3] = ry + rh;

        // edges
        for(int i = 0, t = 0 ; i < 4 ; i++)
            if((t = segmentDistance(cx, cy, animFrames[i], animTimers[i], animFrames[(i + 1) % 4], animTimers[(i + 1) % 4])) >= 0)
                if(t <= cr)
                    return (i & 1) != 0 ? 1 : 2;

        // corners
        for(int i = 0 ; i < 4 ; i++)
            if(circlesOverlap(cx, cy, cr, animFrames[i], animTimers[i], 0))
                return i + 3;

        // Reached only when no edge or corner is within cr of the centre.
        if(segmentsCross(cx, cy, 0, 0, rx, ry, rw, rh))
            return 7;

        return 0;
    }
    
    /**
     * Distance from p1 to segment p2-p3, or -1 when the segment has zero length or p1 projects
     * outside it. Example: segment (0,0)-(10,0) and point (5,3) give _u = 32768 and a result of 3.
     */
    private final int segmentDistance(int p1x, int p1y, int p2x, int p2y, int p3x, int p3y)
    {

        int _segDx = p3x - p2x, _segDy = p3y - p2y;
        int _pDx = p1x - p2x, _pDy = p1y - p2y;
        long _d2 = (long)_segDx * _segDx + (long)_segDy * _segDy;
        if(_d2 == 0)
            return -1;

        long _u;

        // The projection parameter is 16.16 fixed point, so 65536 marks the far end. Above 2^32,
        // multiplying by 65536 could overflow a long, so the divisor is shrunk instead.
        if(_d2 > (1L << 16) * (1L << 16))
        {
            // long segment: scale the divisor down to avoid overflow
            _u = ((long)_segDx * _pDx + (long)_segDy * _pDy) / (_d2 / (1 << 16));
        }
        else
        {
            _u = ((long)_segDx * _pDx + (long)_segDy * _pDy) * (1 << 16) / _d2;
        }

         if(_u >= 0 && _u <= (1 << 16))
        {
            int _x = (int)(_segDx * _u / (1 << 16)) - _pDx, _y = (int)(_segDy * _u / (1 << 16)) - _pDy;
            return isqrt((long)_x * _x + (long)_y * _y);
        }
        else
            return -1;

    }
    
    // integer square root by Newton iterations
    private final int isqrt(long x)
    {
        if( x == 0)
            return 0;

        long _xn = 1;
        // The initial guess doubles while _t halves, which lands near the root. For x = 9 this
        // gives 4, and Newton then reaches 3.
        for(long _t = x ; _xn < _t ; _xn <<= 1, _t >>= 1);
        _xn = ((_xn + (x / _xn)) >> 1);
        _xn = ((_xn + (x / _xn)) >> 1);
        _xn = ((_xn + (x / _xn)) >> 1);
        _xn = ((_xn + (x / _xn)) >> 1);
        return (int)((_xn + (x / _xn)) >> 1);
    }
    
    private final int cosine(int f) 
    { 
        // One turn is 1024 steps, so 256 is a quarter turn.
        return -sine(f - 256); 
    }
    
    private final int sine(int f)
    {
        // The mask also maps negative angles into 0..1023. As a result, the final return is never
        // reached.
        f &= 1023;
        if( f < 256 )
            return sineTable[f];
        else if(f < 512)
            return -sineTable[512 - f];
        else if( f < 768)
            return -sineTable[-512 + f];
        else if(f < 1024)
            return sineTable[1024 - f];
        return 0;
    } // sine
    
    /**
     * The result uses 65536 steps per turn: 32768 is a half turn, 16384 a quarter and 8192 an
     * eighth. Both inputs zero give 0.
     */
    private final int atan2 (int first, int second)
    {
        if ((first == 0) && (second == 0)) 
            return 0;         
        else if (second < 0) 
            return (int) (32768 + atanQUADRANT(-first, -second));         
        else
            return atanQUADRANT(first, second);
    }
    
    private final int atanQUADRANT(int first, int second) 
    { 
        if (first<0) 
            return (int) (16384 + atanUNIT(second, -first)); 
        else
            return atanUNIT(first, second); 
    }
    
    private final int atanUNIT (int first, int second) 
    { 
        // Equal inputs return early, because the ratio index would otherwise be 256, past the end
        // of arcTable.
        if (first == second) 
            return (int) 8192; 
        else if (second > first) 
            return (int) (16384 - atanARC(second, first)); 
        else
            return atanARC (first, second); 
    }
    
    private final int atanARC(int first, int second) 
    { 
        // atanUNIT passes second < first, so the index (second * 256) / first stays within 0..255.
        return (first == 0 ? 0: (int) arcTable[(int) (((long) second << 8) / first)]); 
    }
    
    private final void loadImage(int i)
    {
        if(spriteImages[i] == null)
        {        
            // The buffer is attached only for these commands and is detached afterwards.
            hud.data = assetBuffer;
            hud.runCommand(0, 0, 0);
            hud.runCommand(3, -1, i);
            hud.runCommand(5, 0, 0);
            hud.data = null;
        }
    }
    
    private final void unloadImage(int iTagIndex)
    {
        if(spriteImages[iTagIndex] != null)
        {
            spriteImages[iTagIndex] = null; 
            // Dropping the reference alone may leave the image memory held until a collection
            // runs.
            System.gc();
        }
    }
    
    private final void saveGame()
    {
        // The record holds 9 state values followed by 18 x/y pairs, 45 ints in all, or 180 bytes
        // big-endian. loadGame reads the same offsets.
        int iStackSize = 9 + 18 * 2;
        int[] _i = new int[iStackSize];
        byte[] byIntBuff = new byte[_i.length * 4];
        try
        {
            _i[0] = gameState[10];
            _i[1] = gameState[23];
            _i[2] = gameState[25];
            _i[3] = gameState[9];
            _i[4] = gameState[35 ];
            _i[5] = gameState[43 ];
            _i[6] = gameState[52 ];
            _i[7] = gameState[50];
            _i[8] = gameState[51];
            for(int i = 0; i < 18; i++)
            {
                _i[i * 2 + 0 + 9] = entityX[i];
                _i[i * 2 + 1 + 9] = entityY[i];
            }
                
            // _offset is recomputed after i++, so it always equals i * 4 for the current i.
            for(int i=0, _offset = 0; i < _i.length ; i++, _offset = i * 4)
                writeInt(byIntBuff, _offset, _i[i]);

            // write to 1st record
            RecordStore _rs = RecordStore.openRecordStore("save", true);
            if(_rs.getNumRecords() < 1) 
                _rs.addRecord(byIntBuff, 0, byIntBuff.length);
            else 
                _rs.setRecord(1, byIntBuff, 0, byIntBuff.length);
            _rs.closeRecordStore();     
            return;            
        } 
        catch(Exception e) {}
        
        return;
    }
    
    private final void loadGame()
    {
        RecordStore _rs = null;
        
        boolean _bReset = false;
        try
        {
            // A missing store, an empty store or a short record all lead to a reset, which writes
            // the current values as a new save.
            _rs = RecordStore.openRecordStore("save", false);
        // read from 1st record
            if(_rs.getNumRecords() > 0)
            {
                byte[] _readBuffer = _rs.getRecord(1);
                gameState[10] = readInt(_readBuffer,          0);
                gameState[23] = readInt(_readBuffer,  4);
                gameState[25] = readInt(_readBuffer, 8);
                gameState[9] = readInt(_readBuffer, 12);
                gameState[35] = readInt(_readBuffer, 16);
                gameState[43] = readInt(_readBuffer, 20);
                gameState[52] = readInt( _readBuffer, 24);
                gameState[50] = readInt( _readBuffer, 28);
                gameState[51] = readInt( _readBuffer, 32);
                for(int i = 0; i < 18; i++)
                {
                    entityX[i] = readInt(_readBuffer, 36 + i * 8 + 0);
                    entityY[i] = readInt(_readBuffer, 36 + i * 8 + 4);
                }
            }   
            else 
                _bReset = true;
            _rs.closeRecordStore();
        } 
        catch(Exception e) 
        { _bReset = true; }
        
        if(_bReset) 
            saveGame();
        
        return;
    }
    
 
	/**
	 * Big-endian, the inverse of writeInt.
	 */
	private final int readInt(byte[] b, int offset)
	{
	    int _i = 0;
	    for (int j = offset; j < offset + 4; j++)
	        _i |= (b[j] & 0xFF) << (8 * (4 - 1 - (j - offset)));
	    return _i;
	}
 
    public static final void writeInt(byte[] b, int offset, int _i)
    {
        b[offset + 0] = (byte) ((_i >> 24) & 0xff);        
        b[offset + 1] = (byte) ((_i >> 16) & 0xff);        
        b[offset + 2] = (byte) ((_i >> 8) & 0xff);    
        b[offset + 3] = (byte) (_i & 0xff);
    }
                   
    
    public int selectedIndex = -1;
    public Player musicPlayer = null;
    
    private boolean running2 = false;
    private static int[] gameState = new int[60];
    private static Graphics backBuffer2, bufferGraphics;
    private static Image borderImage;
    private static Image[] spriteImages = new Image[132];
    private static byte[] assetBuffer = new byte[164864];
    private static GameEngine hud;
    private static int[] 
        sineTable = new int[256 + 1],
        arcTable = new int[256];
    private static int[] 
        playerCounts = new int[4], 
        playerLives = new int[4], 
        entityX = new int[18], 
        entityY = new int[18],
        animFrames = new int[6],
        animTimers = new int[6];
}
