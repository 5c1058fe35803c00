/*
 * Stand-in for the Arduino core of the ESP32 toolchain, which can't be had here: the core API the
 * runtime and sketches call, on plain memory-mapped registers. Nothing here runs; it lets
 * projects compile and link.
 */
#pragma once
#include <stdint.h>
#include <stdbool.h>
#include <stddef.h>

#define HIGH 1
#define LOW 0
#define INPUT 0
#define OUTPUT 1
#define INPUT_PULLUP 2
#define NX_IO(offset) (*(volatile uint32_t *) (0x3FF44000u + (offset)))

typedef bool boolean;
typedef uint8_t byte;

void setup();
void loop();

static inline void pinMode(uint8_t pin, uint8_t mode) { NX_IO(0x20 + 4 * (pin & 63)) = mode; }
static inline void digitalWrite(uint8_t pin, uint8_t value) { NX_IO(0x04) = (uint32_t) (value ? 1 : 0) << (pin & 31); }
static inline int digitalRead(uint8_t pin) { return (NX_IO(0x3C) >> (pin & 31)) & 1; }
static inline uint16_t analogRead(uint8_t pin) { return NX_IO(0x200 + 4 * (pin & 63)) & 4095; }
static inline void analogWrite(uint8_t pin, int value) { NX_IO(0x300 + 4 * (pin & 63)) = value < 0 ? 0 : value > 255 ? 255 : value; }
static inline uint32_t millis() { return NX_IO(0x400); }
static inline void delay(uint32_t ms) { uint32_t start = millis(); while (millis() - start < ms) { } }
template <typename T> static inline T constrain(T value, T low, T high) { return value < low ? low : value > high ? high : value; }
