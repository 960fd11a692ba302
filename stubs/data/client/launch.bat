@echo off
REM Sample client launcher served by the stub download server: starts the exe named in its argument
start "" %1
