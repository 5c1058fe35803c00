// Plain stand-in for the board's runtime: motor, LED and start logic around the project's
// robotSetup, robotLoop, robotCanRun and robotSafety. NX_PROJECT, the hash of the project id,
// is kept in the image so the board can report which project it runs.
#pragma once
#include "CodeRonBoard.h"
#include "NextronCalibration.h"
#include "NextronSequence.h"
#include "SpeedronPid.h"

#define NX_LEFT_PWM 25
#define NX_LEFT_DIR 26
#define NX_RIGHT_PWM 32
#define NX_RIGHT_DIR 33
#define NX_LED_RED 16
#define NX_LED_GREEN 17
#define NX_LED_BLUE 18

void robotSetup();
void robotLoop();
bool robotCanRun();
bool robotSafety();

static bool nxInvertLeft, nxInvertRight;
volatile const char *nextronProject;

inline void nextronMotor(uint8_t pwm, uint8_t direction, int speed, bool invert) {
  if (invert) speed = -speed;
  digitalWrite(direction, speed < 0 ? HIGH : LOW);
  analogWrite(pwm, speed < 0 ? -speed : speed);
}
inline void nextronDrive(int left, int right) {
  nextronMotor(NX_LEFT_PWM, NX_LEFT_DIR, constrain(left, -255, 255), nxInvertLeft);
  nextronMotor(NX_RIGHT_PWM, NX_RIGHT_DIR, constrain(right, -255, 255), nxInvertRight);
}
inline void nextronStop() { nextronDrive(0, 0); }
inline void nextronMotorInvert(bool left, bool right) { nxInvertLeft = left; nxInvertRight = right; }
inline void nextronLed(uint8_t red, uint8_t green, uint8_t blue) {
  analogWrite(NX_LED_RED, red);
  analogWrite(NX_LED_GREEN, green);
  analogWrite(NX_LED_BLUE, blue);
}
inline void setup() {
  nextronProject = NX_PROJECT;
  nextronStop();
  robotSetup();
}
inline void loop() {
  if (!robotSafety() || !robotCanRun()) {
    nextronStop();
    return;
  }
#if NX_TACTICS
  if (nextronSequenceRun(nextronSwitchMask())) return;
#endif
  robotLoop();
}
