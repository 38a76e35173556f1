/**
 * Holds one board cell: a colour, 0 meaning empty, and a state that mark sets to 1 and unmark to
 * 0; the constructor keeps only the colour.
 */
final class Cell {
 int color;
 int state;

 Cell(int col, int row, int color) {
  this.color = color;
 }

 final int getColor() {
  return color;
 }

 final void setColor(int color) {
  this.color = color;
 }

 final boolean hasColor() {
  return color != 0;
 }

 final boolean isMarked() {
  return state != 0;
 }

 final void mark() {
  state = 1;
 }

 final void unmark() {
  state = 0;
 }

 final int getState() {
  return state;
 }

 final void setState(int state) {
  this.state = state;
 }
}
