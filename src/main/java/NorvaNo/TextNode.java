package NorvaNo;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import rssbus.RSBException;

/**
 * A run of text in a script: written, with its expressions evaluated, to the output stream of
 * the context (the value of a set element that has no value attribute, for example).
 */
public class TextNode implements Directive
{
  private final ConditionNode node;
  private final ConditionValue text;

  public TextNode(ConditionNode node) throws ConditionException
  {
    this.node = node;
    this.text = new ConditionValue(node.text, node);
  }

  @Override
  public void execute(ContextBuilder context) throws RSBException
  {
    OutputStream out = context.getOutputStream();
    // With no output stream nothing is evaluated or written, and the line is not set.
    if (out == null) return;
    // The line is set before evaluation, so errors raised while evaluating name this node's line.
    context.setLine(node.line);
    try
    {
      // Always written as UTF-8, whatever the context's encoding.
      out.write(text.evaluate(context).getBytes(StandardCharsets.UTF_8));
    }
    catch (IOException e)
    {
      // Write failures surface as rsb:write with the cause kept.
      throw new RSBException("rsb:write", "The script output could not be written: " + e.getMessage(), e);
    }
  }
}
