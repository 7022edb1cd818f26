// Stand-in for the Wi-Fi-AP DVR library's listener tw.com.marssemi.dvr.DVRVideoListener (vendor library, not
// available); DVRVideoReader calls it with each frame and with its connection status.
package tw.com.marssemi.dvr;

public interface DVRVideoListener
{
	void dataReceived(byte[] stream);

	void statusChanged(int status);
}
