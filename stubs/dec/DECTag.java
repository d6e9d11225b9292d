// Stand-in for the host program's framework (package dec): a tag, how many times it may occur
// in a document and whether it may hold text.
package dec;

public class DECTag {
  final String _nume;
  final int _index;
  final int _min;
  final int _max;
  final boolean _text;

  public DECTag(String nume, int index, int min, int max, boolean text) {
    _nume = nume;
    _index = index;
    _min = min;
    _max = max;
    _text = text;
  }
}
