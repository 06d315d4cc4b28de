// Stand-in for the engine's runtime: creation info of an object, unused by the extensions.
package RunLoop;

public class CCreateObjectInfo
{
}
