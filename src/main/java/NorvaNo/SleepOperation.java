package NorvaNo;

import rssbus.RSBContext;
import rssbus.RSBException;
import rssbus.RSBOperation;

/**
 * Waits before a script goes on, for example between requests to a rate-limited API: the
 * "seconds" input (decimals allowed) or the "milliseconds" input. It pushes no item.
 */
public class SleepOperation implements RSBOperation {

  @Override
  public String info() {
    return "<rsb:info desc='Waits for the given time.'>"
        + "<input name='seconds' desc='The time to wait, in seconds.' />"
        + "<input name='milliseconds' desc='The time to wait, in milliseconds (used when seconds is not given).' />"
        + "</rsb:info>";
  }

  @Override
  public void exec(RSBContext context) throws RSBException {
    long millis;
    String seconds = context.getInput("seconds");
    try {
      if (!StringUtil.isNullOrEmpty(seconds)) {
        // seconds wins over milliseconds. 1.5 gives 1500; rounding to the millisecond makes 0.0004
        // give 0, so no wait.
        millis = Math.round(Double.parseDouble(seconds.trim()) * 1000);
      } else {
        millis = StringUtil.toLong(context.getInput("milliseconds"), 0);
      }
    } catch (NumberFormatException ex) {
      throw new RSBException("utiladoSleep", "The seconds input is not a number: " + seconds);
    }
    // Zero or negative means no wait at all.
    if (millis <= 0) {
      return;
    }
    try {
      Thread.sleep(millis);
    } catch (InterruptedException ex) {
      // Restores the interrupt flag so callers up the stack still see it.
      Thread.currentThread().interrupt();
      throw new RSBException("utiladoSleep", "The wait was interrupted.", ex);
    }
  }
}
