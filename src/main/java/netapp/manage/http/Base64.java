package netapp.manage.http;

public class Base64
{
// ---------------------------------------------------------------------------

  // Standard Base64; with breakLines, lines of 76 characters end in CRLF
  public static String encodeBytes(byte[] source, boolean breakLines)
    {
      if (breakLines)
	return java.util.Base64.getMimeEncoder().encodeToString(source);
      else
	return java.util.Base64.getEncoder().encodeToString(source);
    }

// ---------------------------------------------------------------------------

}
