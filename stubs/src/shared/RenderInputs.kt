// Stand-in for a GL pipeline's inputs to its render context factory (outside code).
package shared

class RenderInputs(val config: Any?, val core: Any?)
