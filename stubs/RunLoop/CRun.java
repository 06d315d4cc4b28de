// Stand-in for the engine's runtime: the run (`rh`), handed back to the parameter readers.
package RunLoop;

public class CRun
{
}
