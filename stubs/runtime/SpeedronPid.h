// Plain stand-in for the board's runtime: SPEEDRON line sensors, line-following PID with the
// eight stored values (kp, ki, kd in thousandths, base, max speed, vacuum, sample ms, enabled),
// vacuum fan and LEDs.
#pragma once
#include "CodeRonBoard.h"

#define NX_LINE_FIRST_PIN 0
#define NX_VACUUM_PIN 27

static int32_t nxPid[8] = {25000, 0, 60000, 120, 200, 0, 10, 1};
static float nxIntegral, nxLastError;

inline bool speedronLineReady() { return NX_SPEEDRON && NX_LINE; }
inline bool speedronPidEnabled(int mask) { return speedronLineReady() && mask >= 0 && mask <= 14 && nxPid[7] == 1; }
inline bool speedronLineRead(float *position) {
  float weighted = 0, total = 0;
  for (int sensor = 0; sensor < 8; sensor++) {
    float value = analogRead(NX_LINE_FIRST_PIN + sensor);
    weighted += value * (sensor - 3.5f);
    total += value;
  }
  if (total < 200) return false;
  *position = weighted / total;
  return true;
}
inline float speedronPidCorrection(float error, float seconds, int mask) {
  if (!speedronPidEnabled(mask) || seconds <= 0) return 0;
  nxIntegral += error * seconds;
  float derivative = (error - nxLastError) / seconds;
  nxLastError = error;
  return (nxPid[0] * error + nxPid[1] * nxIntegral + nxPid[2] * derivative) / 1000.0f;
}
inline void speedronPidReset() { nxIntegral = 0; nxLastError = 0; }
inline bool speedronLineDrive() {
  float position;
  if (!speedronLineRead(&position)) { nextronStop(); return false; }
  int correction = (int) speedronPidCorrection(position, nxPid[6] / 1000.0f, nextronSwitchMask());
  int base = nxPid[3], limit = nxPid[4];
  nextronDrive(constrain(base + correction, -limit, limit), constrain(base - correction, -limit, limit));
  return true;
}
inline void speedronVacuum(uint8_t power) { analogWrite(NX_VACUUM_PIN, power); }
inline void speedronLed(uint8_t index, uint8_t red, uint8_t green, uint8_t blue) {
  if (index == 0) nextronLed(red, green, blue);
}
