import java.io.DataInputStream;
import java.io.IOException;

/**
 * A Sprite whose stream starts with a start-direction byte and a length-prefixed block, both read
 * before the base sprite data.
 */
public class StoredRecord extends Sprite
{
   public boolean dirty2 = false;
   public StoredRecord next;

   public void readSprite(DataInputStream input) throws IOException
   {
      spawnDir = input.readByte();

      // skip the length-prefixed block
      short cnt = input.readShort();
      // The length is a signed short, so zero or a negative length skips nothing.
      while(--cnt >= 0)
         input.readByte();

      super.readSprite(input);
   }

   public void update()
   {
      super.update();
   }

   /**
    * Maps 0 to 1, 1 and 3 to 2, and 2 or any other value to 0.
    */
   public static int remapState(int state)
   {
      int value = 0;
      switch(state)
      {
          case 0:
              value = 1;
              break;
          case 1:
              value = 2;
              break;
          case 2:
              value = 0;
              break;
          case 3:
              value = 2;
              break;
          default:
              break;
      }
      return value;
   }
}
