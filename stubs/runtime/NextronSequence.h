// Plain stand-in for the board's runtime: plays the code-free tactic stored for a switch mask,
// up to 32 steps of left speed, right speed and duration.
#pragma once
#include "CodeRonBoard.h"

struct NxStep { int16_t left, right; uint16_t ms; };
static NxStep nxSteps[15][32];
static uint8_t nxStepCount[15];
static bool nxFinishStop[15];

inline bool nextronSequenceRun(int mask) {
  if (mask < 0 || mask > 14 || nxStepCount[mask] == 0) return false;
  for (int step = 0; step < nxStepCount[mask]; step++) {
    nextronDrive(nxSteps[mask][step].left, nxSteps[mask][step].right);
    delay(nxSteps[mask][step].ms);
  }
  if (nxFinishStop[mask]) nextronStop();
  return true;
}
