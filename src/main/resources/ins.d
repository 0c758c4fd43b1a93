Footballz

Run to the ball and touch it to take a shot. Each shot scores 10 points and sends the ball to a new place, and a new enemy runs onto the field. Take all the shots to end the level.

Move with the arrow keys or 2, 4, 6 and 8; 1, 3, 7 and 9 move diagonally. Blocks on the field stop you.

Keep away from the enemies: each one that touches you costs a life. Every third level gives a life back while you have fewer than three.

Bonuses: freeze the enemies, knock them out for 40 points, double points, or run faster. Picking one up scores 30 points.

The left soft key pauses the game; the pause menu can save it for later.
