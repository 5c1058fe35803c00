// Plain stand-in for the board's runtime: reads the four start switches from one analog input,
// matched against the sixteen calibrated switch positions.
#pragma once
#include "CodeRonBoard.h"

#define NX_SWITCH_PIN 36

static uint16_t nxCenters[16] = {0, 273, 546, 819, 1092, 1365, 1638, 1911, 2184, 2457, 2730, 3003, 3276, 3549, 3822, 4095};

inline int nextronSwitchMask() {
  int raw = analogRead(NX_SWITCH_PIN), best = 0, bestDistance = 4096;
  for (int mask = 0; mask < 16; mask++) {
    int distance = raw > nxCenters[mask] ? raw - nxCenters[mask] : nxCenters[mask] - raw;
    if (distance < bestDistance) { best = mask; bestDistance = distance; }
  }
  return best;
}
inline bool nextronSwitch(unsigned index) { return index < 4 && ((nextronSwitchMask() >> index) & 1); }
