# Input device configuration for the remote keyboard
touch.deviceType = pointer
keyboard.layout = qwerty
keyboard.characterMap = qwerty
keyboard.orientationAware = 1
keyboard.builtIn = 0
