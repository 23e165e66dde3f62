// Stand-in for the runtime's concurrency annotations module: the library uses none of it.
module com.e1c.jcip.annotations
{
}
