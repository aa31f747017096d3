// Stand-in for the Ogury ad SDK (io.presage): the reward of an opt-in video, which the adapter
// does not read.
package io.presage.ads.optinvideo;

public class RewardItem {
}
